/*
 * Loads the skeleton class generated for a ColdFusion component from an output directory kept in a
 * servlet context attribute, and builds component skeleton instances through SkeletonClassLoader
 * using this loader. Both static entry points create a new loader bound to the current request's
 * page context on every call. The loaded skeleton class is stored in the component metadata under
 * the "restskeleton" key and read back from that same key.
 */
package coldfusion.rest.classloader;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.xml.rpc.BaseSkeletonClassLoader;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.SkeletonClassLoader;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class RestSkeletonClassLoader extends BaseSkeletonClassLoader {

    private static final Logger logger = CFLogs.SERVER_LOG;

    public RestSkeletonClassLoader(String dest, NeoPageContext p) {
        super(dest, p, true);
    }

    /**
     * Loads the class named by the "name" entry of the proxy's metadata, resolving it at once.
     * When a security manager is installed, building the loader and loading run inside
     * doPrivileged. Any exception is logged to the server log and null is returned, so callers
     * must check for null.
     */
    public static Class<?> getAnnotatedClass(String cfc, TemplateProxy tp) {
        final String dest = getOutputDirectory();
        final AttributeCollection ac = tp.getMetadata();
        try {
            if (System.getSecurityManager() == null) {
                return new RestSkeletonClassLoader(dest,
                        FusionContext.getCurrent().pageContext)
                        .loadClass((String) ac.get("name"), true);
            } else {
                try {
                    return (Class) AccessController
                            .doPrivileged(new PrivilegedExceptionAction<Object>() {
                                public Object run() throws Exception {
                                    return new RestSkeletonClassLoader(
                                            dest,
                                            FusionContext.getCurrent().pageContext)
                                            .loadClass(
                                                    (String) ac.get("name"),
                                                    true);
                                }
                            });
                } catch (PrivilegedActionException ex) {
                    // Rethrown so the outer catch logs a privileged failure the same way as a
                    // direct one.
                    throw ex;
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * Returns null when the servlet context has no attribute under this name.
     */
    private static String getOutputDirectory() {
        return (String) FusionContext
                .getCurrent()
                .pageContext
                .getServletContext()
                .getAttribute(
                        "coldfusion.rest.servlet.CFRestServlet.outputdir");
    }

    /**
     * Passes null for the third argument and a fresh loader, so each new instance uses its own
     * loader over the same output directory.
     */
    public static CFComponentSkeleton newInstance(String cfc, NeoPageContext p)
            throws Throwable {
        return SkeletonClassLoader.newInstance(cfc, p, null,
                new RestSkeletonClassLoader(getOutputDirectory(),
                        FusionContext.getCurrent().pageContext));
    }

    @Override
    protected Class findClass(String file) throws ClassNotFoundException {
        Class retVal = super.findClass(file);
        // Asking for the public methods right after loading builds that reflection data now, so
        // errors from resolving method signatures come out of findClass rather than at first use.
        retVal.getMethods();
        return retVal;
    }

    @Override
    protected void updateSkeletonMetadata(AttributeCollection retVal,
            Class skeleton) {
        // Writes to the same key that getSkeletonMetadata reads; getSkeletonMetadata returns null
        // when nothing was stored.
        retVal.put("restskeleton", skeleton);
    }

    @Override
    protected Class getSkeletonMetadata(AttributeCollection md) {
        return (Class) md.get("restskeleton");
    }

}
