/*
 * Management entry point that turns a cache code into the MethodHolder registered in
 * IDragonCacheContext and hands it, with an entry key, to the ICacheCli handler to reload, clear
 * or inspect that entry. Each public method maps a blank key to DefaultQueryHandler.ALL_METHOD_KEY
 * and only logs a warning when the code is unknown.
 */
package store.idragon.tool.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import store.idragon.tool.base.StringUtils;
import store.idragon.tool.cache.handler.DefaultQueryHandler;
import store.idragon.tool.cache.inf.ICacheCli;
import store.idragon.tool.cache.inf.ICacheClient;
import store.idragon.tool.cache.info.CacheInfo;
import store.idragon.tool.cache.info.MethodHolder;
import store.idragon.tool.cache.util.IDragonCacheContext;

/**
 * 缓存客户端
 */
@Component
public class CacheClient implements ICacheClient {

    /**
     * 日志
     */
    private final Logger logger = LoggerFactory.getLogger(CacheClient.class);

    @Autowired
    private IDragonCacheContext iDragonCacheContext;

    @Autowired
    private ICacheCli cacheHandler;

    /**
     * 加载缓存数据
     *
     * @param cacheCode 缓存代码
     */
    @Override
    public void loadCache(String cacheCode, String key) {
        // Example: loadCache("users", "") uses key "idr", the same key DefaultQueryHandler.getKey
        // returns. Loading passes the whole holder, whereas clearing and inspecting pass only its
        // annotation.
        key = StringUtils.isBlank(key) ? DefaultQueryHandler.ALL_METHOD_KEY : key;
        //1.获取代码注册容器信息
        MethodHolder methodHolder = getMethodHolder(cacheCode);

        //2.执行缓存加载相关方法
        if (methodHolder != null) {
            cacheHandler.loadCache(key, methodHolder);
        } else {
            logger.warn("Can't find {} config info,don't load cache.", cacheCode);
        }

    }

    /**
     * 清理缓存数据
     *
     * @param cacheCode 缓存代码
     */
    @Override
    public void clearCache(String cacheCode, String key) {
        key = StringUtils.isBlank(key) ? DefaultQueryHandler.ALL_METHOD_KEY : key;
        //1.获取代码注册容器信息
        MethodHolder methodHolder = getMethodHolder(cacheCode);
        //2.执行缓存清理相关方法
        if (methodHolder != null) {
            cacheHandler.clearCache(key, methodHolder.getDragonCache());
        } else {
            logger.warn("Can't find {} config info,don't clear cache.", cacheCode);
        }
    }

    @Override
    public CacheInfo getCacheInfo(String cacheCode, String key) {
        key = StringUtils.isBlank(key) ? DefaultQueryHandler.ALL_METHOD_KEY : key;
        //1.获取代码注册容器信息
        MethodHolder methodHolder = getMethodHolder(cacheCode);

        //2.取缓存信息
        if (methodHolder != null) {
            return cacheHandler.getCacheInfo(key, methodHolder.getDragonCache());
        } else {
            logger.warn("Can't find {} config info,cache info is null.", cacheCode);
        }
        // An unknown cache code yields null rather than an empty CacheInfo.
        return null;
    }

    /**
     * 获取方法配置信息
     *
     * @param cacheCode
     * @return
     */
    private MethodHolder getMethodHolder(String cacheCode) {
        Assert.notNull(cacheCode, "cacheCode不能为空");
        // hasLength also rejects null and empty strings, throwing IllegalArgumentException; a
        // whitespace-only code passes both checks and is looked up as is.
        Assert.hasLength(cacheCode, "cacheCode不能为空");
        //1.获取代码注册容器信息
        MethodHolder holder = iDragonCacheContext.getContainer().get(cacheCode);
        // A missing holder is not an error here; each caller decides how to report it.
        if (holder == null) {
            logger.info("Please make sure  @IDragonCache in type of @Component or @IDragonCacheManage.");
        }
        return holder;
    }


}
