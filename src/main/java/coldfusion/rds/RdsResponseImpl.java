package coldfusion.rds;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * An RDS reply over HTTP in plain form: finish() writes text lines, the error code (0 when none),
 * the error message (empty when none), then each metadata item.
 */
public class RdsResponseImpl implements RdsResponse {

    private HttpServletResponse response;
    private int errorCode;
    private String errorMessage = "";
    private final List<String> metaData = new ArrayList<String>();

    public void init(HttpServletResponse resp) {
        response = resp;
    }

    public void setError(int code, String message, Object data) {
        errorCode = code;
        errorMessage = message;
        if (data != null)
            addMetaData(String.valueOf(data));
    }

    public void setError(Throwable th) {
        setError(-1, String.valueOf(th), null);
    }

    public void addMetaData(String data) {
        metaData.add(data);
    }

    public void finish() throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println(errorCode);
        out.println(errorMessage);
        for (String data : metaData)
            out.println(data);
        out.flush();
    }

    public void reset() {
        response = null;
        errorCode = 0;
        errorMessage = "";
        metaData.clear();
    }
}
