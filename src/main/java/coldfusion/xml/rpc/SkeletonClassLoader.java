package coldfusion.xml.rpc;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxyFactory;

/**
 * Names and makes the skeletons of components (see CFComponentSkeleton).
 */
public class SkeletonClassLoader {

    /**
     * The Java class name of a component's dotted name: each segment whose first character cannot
     * start a Java identifier gets a leading '_', so "api.2v.Users" gives "api._2v.Users".
     */
    public static String getSafeJavaName(String name) {
        StringBuilder javaName = new StringBuilder();
        for (String segment : name.split("\\.", -1)) {
            if (javaName.length() > 0)
                javaName.append('.');
            if (segment.length() > 0 && !Character.isJavaIdentifierStart(segment.charAt(0)))
                javaName.append('_');
            javaName.append(segment);
        }
        return javaName.toString();
    }

    /**
     * A new skeleton of the component of a .cfc path such as "/api/Hello.cfc" (the component
     * api.Hello), its class loaded through the given loader, bound to a new instance of the
     * component.
     *
     * @param init not used
     */
    public static CFComponentSkeleton newInstance(String cfcPath, NeoPageContext pageContext, Object init,
            BaseSkeletonClassLoader loader) throws Throwable {
        String name = cfcPath.substring(cfcPath.startsWith("/") ? 1 : 0, cfcPath.length() - 4).replace('/', '.');
        SkeletonAssembler.Skeleton skeleton = (SkeletonAssembler.Skeleton) loader.loadClass(getSafeJavaName(name)).newInstance();
        skeleton.proxy = TemplateProxyFactory.resolveName(name, pageContext);
        return skeleton;
    }
}
