package coldfusion.xml.rpc;

import javax.servlet.http.HttpServlet;

/**
 * The servlet of the components' web services. The server declares none, so there is no
 * instance.
 */
public class CFCServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static CFCServlet getCFCServlet() {
        return null;
    }
}
