package coldfusion.bootstrap;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The servlet the container sees. It creates the server servlet named by its init-param
 * "servlet.class" through the shared BootstrapClassLoader and hands every request to it.
 */
public class BootstrapServlet extends GenericServlet {

    private Servlet servlet;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        ClassloaderHelper helper = ClassloaderHelper.getInstance();
        helper.init(config.getServletContext());
        servlet = helper.initServletClass(config.getInitParameter("servlet.class"), config);
    }

    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        servlet.service(request, response);
    }

    public void destroy() {
        servlet.destroy();
    }
}
