package store.idragon.tool.cache.inf;

import store.idragon.tool.cache.anno.IDragonCache;
import store.idragon.tool.cache.info.CacheInfo;
import store.idragon.tool.cache.info.MethodHolder;

/**
 * Cache client - interface for cache operate.
 * Action between web layer and data layer.
 */
public interface ICacheCli {
    /**
     * Rebuilds the cache entry for key by running the method held in methodHolder.
     */
    void loadCache(String key, MethodHolder methodHolder);

    void clearCache(String key, IDragonCache iDragonCache);

    CacheInfo getCacheInfo(String key, IDragonCache iDragonCache);
}
