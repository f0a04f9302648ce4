package coldfusion.runtime;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A servlet's config as its container gave it, kept by the server servlet that wraps it.
 */
public class ServletConfigWrapper implements ServletConfig {

    private final ServletConfig config;

    public ServletConfigWrapper(ServletConfig config) {
        this.config = config;
    }

    public String getServletName() {
        return config.getServletName();
    }

    public ServletContext getServletContext() {
        return config.getServletContext();
    }

    public String getInitParameter(String name) {
        return config.getInitParameter(name);
    }

    public Enumeration<String> getInitParameterNames() {
        return config.getInitParameterNames();
    }
}
