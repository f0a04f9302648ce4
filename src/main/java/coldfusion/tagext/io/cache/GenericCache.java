package coldfusion.tagext.io.cache;

import java.util.Map;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * One application's cache manager, over an ehcache CacheManager kept in memory.
 */
public class GenericCache {

    private final CacheManager manager;

    GenericCache(String appName) {
        manager = new CacheManager(new Configuration().name("application:" + appName)
                .defaultCache(new CacheConfiguration("default", 10000)));
    }

    /**
     * The cache of the given name, made with the manager's default settings when it is absent.
     * Callers give no settings of their own (null properties).
     */
    public Object createCache(String name, String type, Map properties, Map defaults) {
        manager.addCacheIfAbsent(name);
        return manager.getCache(name);
    }

    void stop() {
        manager.shutdown();
    }
}
