package coldfusion;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request in the started server for tests: a FusionContext over the server's servlet and fake
 * request and response objects, made the thread's current context.
 */
public class TestRequest {

    /** what the fake request answers, see fake() */
    public final Map<String, Object> request = values();
    /** what the fake response was given, see fake() */
    public final Map<String, Object> response = values();
    public final FusionContext context = new FusionContext();

    public TestRequest() {
        CfmServlet servlet = CfmServlet.getCfmServlet();
        context.setServletObjects(servlet.getServletContext(), servlet, fake(HttpServletRequest.class, request),
                fake(HttpServletResponse.class, response));
        FusionContext.setCurrent(context);
    }

    /**
     * Sets the request up in the application of &lt;web root&gt;/&lt;dir&gt;/Application.cfc,
     * whose class is &lt;dir&gt;.Application; the file is made empty when absent.
     */
    public ApplicationScope application(TestServer server, String dir) throws Exception {
        Path cfc = server.getWebapp().resolve(dir).resolve("Application.cfc");
        if (!Files.exists(cfc))
            Files.createFile(Files.createDirectories(cfc.getParent()).resolve("Application.cfc"));
        return new AppHelper(context).setupApplication(new File(cfc.toString()));
    }

    /** A map whose keys do not depend on case, as header names do not. */
    public static Map<String, Object> values() {
        return new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * An object of the interface over a map: getX() answers "getX", getX(a) answers "getX:a";
     * setX(a, v) sets "getX:a", removeX(a) removes it; addX(v) appends v to the list "addX".
     */
    public static <T> T fake(Class<T> type, final Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(TestRequest.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                String name = m.getName();
                if (m.getDeclaringClass() == Object.class)
                    return m.invoke(this, args);
                if (args == null)
                    return values.get(name);
                String key = String.valueOf(args[0]);
                if (name.startsWith("set"))
                    return values.put("get" + name.substring(3) + ":" + key, args[1]);
                if (name.startsWith("remove"))
                    return values.remove("get" + name.substring(6) + ":" + key);
                if (name.startsWith("add")) {
                    if (!values.containsKey(name))
                        values.put(name, new ArrayList<Object>());
                    return ((List) values.get(name)).add(args[0]);
                }
                return values.get(name + ":" + key);
            }
        }));
    }
}
