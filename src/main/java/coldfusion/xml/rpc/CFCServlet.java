package coldfusion.xml.rpc;

import javax.servlet.http.HttpServlet;

/**
 * The servlet of remote component calls over HTTP. The server starts none, so getCFCServlet
 * answers null and its callers use the main servlet (CfmServlet).
 */
public class CFCServlet extends HttpServlet {

    public static CFCServlet getCFCServlet() {
        return null;
    }
}
