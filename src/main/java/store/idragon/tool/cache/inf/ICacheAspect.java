package store.idragon.tool.cache.inf;

import java.lang.reflect.Type;

import store.idragon.tool.cache.anno.IDragonCache;
import store.idragon.tool.cache.info.CacheStatus;

/**
 * Cache aspect - interface for cache aspect handler.
 * Action around the method that annotated by @IDragonCache.
 */
public interface ICacheAspect {

    /**
     * Reads the cached entry for this query and converts it to returnType, the return type of the
     * annotated method.
     */
    Object getData(IQueryHandler queryHandler, IDragonCache iDragonCache, Type returnType);

    void saveData(IQueryHandler queryHandler, IDragonCache iDragonCache, Object result);

    CacheStatus getStatus(IQueryHandler queryHandler, IDragonCache iDragonCache);

    /**
     * Returns a lock value that must be passed back unchanged to releaseLock.
     */
    String getLock(IQueryHandler queryHandler, IDragonCache iDragonCache);

    void releaseLock(IQueryHandler queryHandler, IDragonCache iDragonCache, String lockValue);

    boolean findCacheClient(IDragonCache iDragonCache);
}
