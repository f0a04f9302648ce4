package coldfusion.xml.rpc;

import coldfusion.runtime.NeoPageContext;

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
     * A new skeleton of the component of a .cfc path, its class defined through the given loader.
     * Skeleton generation is not written yet: this throws UnsupportedOperationException.
     */
    public static CFComponentSkeleton newInstance(String cfcPath, NeoPageContext pageContext, Object init,
            BaseSkeletonClassLoader loader) {
        throw new UnsupportedOperationException(cfcPath);
    }
}
