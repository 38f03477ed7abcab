/*
 * Lets callers load, clear or read cache entries by cache code, and each one-argument default
 * passes a null key to its two-argument form, so implementers only need to supply the keyed
 * methods.
 */
package store.idragon.tool.cache.inf;

import store.idragon.tool.cache.info.CacheInfo;

/**
 * Manage cache - interface to operate cache by yourself.
 */
public interface ICacheClient {

    default void loadCache(String cacheCode) {
        loadCache(cacheCode, null);
    }

    void loadCache(String cacheCode, String key);

    default void clearCache(String cacheCode) {
        clearCache(cacheCode, null);
    }

    void clearCache(String cacheCode, String key);

    default CacheInfo getCacheInfo(String cacheCode) {
        return getCacheInfo(cacheCode, null);
    }

    CacheInfo getCacheInfo(String cacheCode, String key);
}
