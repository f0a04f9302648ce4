package coldfusion.tagext.io.cache;

import coldfusion.filter.FusionContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache managers of the applications: each application gets its own on first use.
 */
public class GenericCacheFactory {

    private static final Map<String, GenericCache> caches = new HashMap<String, GenericCache>();

    /**
     * The cache manager of the current request's application ("" outside an application).
     */
    public static synchronized GenericCache getCache() {
        FusionContext context = FusionContext.getCurrent();
        String appName = context == null || context.getApplicationName() == null ? "" : context.getApplicationName();
        GenericCache cache = caches.get(appName);
        if (cache == null)
            caches.put(appName, cache = new GenericCache(appName));
        return cache;
    }

    /**
     * Stops the application's cache manager, dropping its caches.
     */
    public static synchronized void stopCacheManager(String appName) {
        GenericCache cache = caches.remove(appName);
        if (cache != null)
            cache.stop();
    }
}
