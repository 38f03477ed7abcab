package store.idragon.tool.cache.inf;

import java.lang.reflect.Type;

import store.idragon.tool.cache.anno.IDragonCache;
import store.idragon.tool.cache.info.CacheStatus;

/**
 * Cache aspect - interface for cache aspect handler.
 * Action around the method that annotated by @IDragonCache.
 */
public interface ICacheAspect {

    Object getData(IQueryHandler requestRoot, IDragonCache iDragonCache, Type returnClass);

    void saveData(IQueryHandler requestRoot, IDragonCache iDragonCache, Object result);

    CacheStatus getStatus(IQueryHandler requestRoot, IDragonCache iDragonCache);

    String getLock(IQueryHandler requestRoot, IDragonCache iDragonCache);

    void releaseLock(IQueryHandler requestRoot, IDragonCache iDragonCache, String lockValue);

    boolean findCacheClient(IDragonCache iDragonCache);
}
