/*
 * Stores cached method results as JSON in a Redis cluster supplied by a subclass through
 * getRedisCluster(clientName). Every entry is spread over keys built by getKey as
 * prefix_key_suffix: _data holds the current copy for cacheSecond, _data_transit a copy that lives
 * transitSecond longer, _query the request string used for reloading, and _lock a lock taken
 * through RedisLockUtils. The public IQueryHandler overloads only extract queryHandler.getKey()
 * and delegate to private string-key versions, which clearCache, loadCache and getCacheInfo also
 * use directly. Status, reads and writes follow one rule: the transit copy counts only when
 * transitSecond is above zero.
 */
package store.idragon.tool.cache.handler;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

import store.idragon.tool.base.StringUtils;
import store.idragon.tool.cache.anno.IDragonCache;
import store.idragon.tool.cache.inf.ICacheHandler;
import store.idragon.tool.cache.inf.IQueryHandler;
import store.idragon.tool.cache.info.CacheInfo;
import store.idragon.tool.cache.info.CacheStatus;
import store.idragon.tool.cache.info.MethodHolder;
import store.idragon.tool.cache.util.RedisLockUtils;
import store.idragon.tool.cache.util.RequestUtils;

public abstract class DefaultCacheHandler implements ICacheHandler {

    /**
     * 日志
     */
    private final Logger logger = LoggerFactory.getLogger(DefaultCacheHandler.class);

    /**
     * 缓存数据Key后缀
     */
    private static final String dataKeySuffix = "_data";

    /**
     * 中转缓存数据Key后缀
     */
    private static final String dataTransitKeySuffix = "_data_transit";

    /**
     * 缓存数据id Key后缀
     */
    private static final String queryKeySuffix = "_query";

    /**
     * 锁Key后缀
     */
    private static final String lockKeySuffix = "_lock";

    /**
     * 获得集群方式的Redis方式
     *
     * @param clientName
     * @return
     */
    abstract protected JedisCluster getRedisCluster(String clientName);

    /**
     * 获取缓存数据
     *
     * @param queryHandler
     * @param iDragonCache
     * @return
     */
    @Override
    public Object getData(IQueryHandler queryHandler, IDragonCache iDragonCache, Type returnType) {
        // Returns null for a missing or blank entry; otherwise fastjson parses the stored JSON
        // back into returnType, which may be a generic type such as a parameterized list.
        String dataJson = getData(queryHandler.getKey(), iDragonCache);
        if (StringUtils.isBlank(dataJson)) {
            return null;
        }
        return JSONObject.parseObject(dataJson, returnType);
    }

    /**
     * 保存缓存数据
     *
     * @param queryHandler
     * @param iDragonCache
     * @param data
     */
    @Override
    public void saveData(IQueryHandler queryHandler, IDragonCache iDragonCache, Object data) {
        // Also passes the query string so a later loadCache can replay the request.
        saveData(queryHandler.getKey(), queryHandler.getQueryStr(), iDragonCache, data);
    }

    /**
     * 获得当前缓存状态
     *
     * @param queryHandler
     * @param iDragonCache
     * @return
     */
    @Override
    public CacheStatus getStatus(IQueryHandler queryHandler, IDragonCache iDragonCache) {

        return getStatus(queryHandler.getKey(), iDragonCache);
    }

    /**
     * 获得锁
     *
     * @param queryHandler
     * @param iDragonCache
     * @return 锁的值，未获得锁时为null
     */
    @Override
    public String getLock(IQueryHandler queryHandler, IDragonCache iDragonCache) {
        return getLock(queryHandler.getKey(), iDragonCache);
    }

    /**
     * 解锁
     *
     * @param queryHandler
     * @param iDragonCache
     * @param lockValue 获得锁时得到的值
     */
    @Override
    public void releaseLock(IQueryHandler queryHandler, IDragonCache iDragonCache, String lockValue) {
        releaseLock(queryHandler.getKey(), iDragonCache, lockValue);
    }

    /**
     * 判断配置的客户端是否存在
     *
     * @param iDragonCache
     * @return
     */
    @Override
    public boolean findCacheClient(IDragonCache iDragonCache) {
        // A client exists when the subclass returns a non-null cluster for the annotation's
        // cacheClientName.
        return getRedisCluster(iDragonCache)!=null;
    }

    /**
     * 获取缓存数据信息
     *
     * @param iDragonCache
     * @return
     */
    @Override
    public CacheInfo getCacheInfo(String key, IDragonCache iDragonCache) {

        CacheInfo cacheInfo = new CacheInfo();

        //取状态
        cacheInfo.setCacheStatus(getStatus(key, iDragonCache));

        //取数据
        cacheInfo.setCacheContent(getData(key, iDragonCache));

        //取请求数据
        cacheInfo.setQueryStr(getQueryStr(key, iDragonCache));

        //取ID

        String idPrefix = StringUtils.isBlank(iDragonCache.cacheId())? iDragonCache.value():iDragonCache.cacheId();

        // Uses the same prefix rule as getKey but without a suffix, for example value "users" and
        // key "idr" give id "users_idr".
        cacheInfo.setCacheId(idPrefix +"_"+ key);

        return cacheInfo;
    }

    /**
     * 清除缓存数据
     *
     * @param key
     * @param iDragonCache
     */
    @Override
    public void clearCache(String key, IDragonCache iDragonCache) {
        //上锁
        String lockValue = getLock(key, iDragonCache);

        // If another holder has the lock, nothing is deleted and no error is reported. The _query
        // entry is kept, so loadCache can still replay the stored request afterwards.
        if (lockValue != null) {
            try {
                //清除缓存数据
                JedisCluster jedisCluster = getRedisCluster(iDragonCache);
                //清除正式缓存
                String dataKey = getKey(key, iDragonCache, dataKeySuffix);
                jedisCluster.del(dataKey);
                //清除中转缓存
                String transitKey = getKey(key, iDragonCache, dataTransitKeySuffix);
                jedisCluster.del(transitKey);
            } finally {
                //释放锁
                releaseLock(key, iDragonCache, lockValue);
            }
        }

    }

    /**
     * 加载缓存
     *
     * @param key
     * @param methodHolder
     */
    @Override
    public void loadCache(String key, MethodHolder methodHolder) {
        //1.取相关配置
        IDragonCache iDragonCache = methodHolder.getDragonCache();
        //2.取key值对应的参数
        String queryStr = getQueryStr(key, iDragonCache);
        //3.执行方法获取数据
        Object data = null;
        // The method runs before the lock is taken; on failure the existing entries are left
        // untouched.
        try {
            data = RequestUtils.loadData(methodHolder, queryStr);
        } catch (Exception e) {
            e.printStackTrace();
            logger.warn("Load data failed.", e);
            //无法获得数据，取消本次获取
            return;
        }
        //4.上锁
        String lockValue = getLock(key, iDragonCache);

        // Data loaded while the lock is held elsewhere is discarded. queryStr is null here, so
        // saveData keeps the existing _query entry.
        if (lockValue != null) {
            //5.缓存数据
            try {
                saveData(key, null, iDragonCache, data);
            } finally {
                //6.释放锁
                releaseLock(key, iDragonCache, lockValue);
            }
        }
    }

    /**
     * 获得请求参数
     *
     * @param key
     * @param iDragonCache
     * @return
     */
    private String getQueryStr(String key, IDragonCache iDragonCache) {
        JedisCluster jedisCluster = getRedisCluster(iDragonCache);
        // Returns null when no request was ever stored for this key.
        return jedisCluster.get(getKey(key, iDragonCache, queryKeySuffix));
    }


    /**
     * 获得锁
     *
     * @param key
     * @param iDragonCache
     * @return 锁的值，未获得锁时为null
     */
    private String getLock(String key, IDragonCache iDragonCache) {
        //锁的缓存key
        String lockKey = getKey(key, iDragonCache, lockKeySuffix);
        //获得锁
        return RedisLockUtils.acquireLock(getRedisCluster(iDragonCache), lockKey, 5000l);
    }


    /**
     * 释放锁
     *
     * @param key
     * @param iDragonCache
     * @param lockValue 获得锁时得到的值
     */
    private void releaseLock(String key, IDragonCache iDragonCache, String lockValue) {
        //锁的缓存key
        String lockKey = getKey(key, iDragonCache, lockKeySuffix);
        RedisLockUtils.releaseLock(getRedisCluster(iDragonCache), lockKey, lockValue);
    }

    /**
     * Builds prefix_key_suffix, the prefix being cacheId or, when blank, value. Example: value
     * "users", key "idr", suffix "_lock" gives "users_idr_lock".
     */
    private String getKey(String key, IDragonCache iDragonCache, String suffix) {

        String cacheId = iDragonCache.cacheId();
        if (StringUtils.isBlank(cacheId)) {
            cacheId = iDragonCache.value();
        }

        return cacheId + "_" + key + suffix;
    }


    /**
     * 获得当前状态
     *
     * @param key
     * @param iDragonCache
     * @return
     */
    private CacheStatus getStatus(String key, IDragonCache iDragonCache) {
        JedisCluster jedisCluster = getRedisCluster(iDragonCache);
        //1,取状态
        CacheStatus status = CacheStatus.EXPIRE;

        // Example with cacheSecond 3 and transitSecond 10 after a save at time 0: NORMAL until
        // second 3, TRANSIT until second 13, then EXPIRE.
        if (jedisCluster.exists(getKey(key, iDragonCache, dataKeySuffix))) {
            status = CacheStatus.NORMAL;
        } else if (iDragonCache.transitSecond() > 0 && jedisCluster.exists(getKey(key, iDragonCache, dataTransitKeySuffix))) {
            status = CacheStatus.TRANSIT;
        }
        return status;
    }

    /**
     * 根据key获取数据
     *
     * @param key
     * @return
     */
    private String getData(String key, IDragonCache iDragonCache) {
        JedisCluster jedisCluster = getRedisCluster(iDragonCache);

        //正常情况取正式缓存
        String dataJson = jedisCluster.get(getKey(key, iDragonCache, dataKeySuffix));
        //取中转情况取中转缓存
        String transitKey = getKey(key, iDragonCache, dataTransitKeySuffix);
        // The transit copy is a fallback used only when the main copy is blank and transit is
        // enabled.
        if (StringUtils.isBlank(dataJson) && iDragonCache.transitSecond() > 0) {
            dataJson = jedisCluster.get(transitKey);
        }
        return dataJson;
    }

    /**
     * 保存缓存
     *
     * @param key
     * @param iDragonCache
     * @param data
     */
    private void saveData(String key, String queryStr, IDragonCache iDragonCache, Object data) {

        //数据不为空，才做处理
        if (data != null) {
            // A null result writes nothing, so a failed or empty call leaves any older entries to
            // expire on their own.
            JedisCluster jedisCluster = getRedisCluster(iDragonCache);
            //正式缓存key
            String dataKey = getKey(key, iDragonCache, dataKeySuffix);
            //对象转字符串
            String dataStr = JSONObject.toJSONString(data);
            //存入正式缓存
            jedisCluster.setex(dataKey, iDragonCache.cacheSecond(), dataStr);
            //取中转缓存key
            String transitKey = getKey(key, iDragonCache, dataTransitKeySuffix);
            //设置中转保存
            if (iDragonCache.transitSecond() > 0) {
                // The transit copy outlives the main copy by exactly transitSecond, giving the
                // window in which TRANSIT is reported.
                jedisCluster.setex(transitKey, iDragonCache.cacheSecond() + iDragonCache.transitSecond(), dataStr);
            } else if (jedisCluster.exists(transitKey)) {
                //删除中转缓存
                jedisCluster.del(transitKey);
            }
            //保存请求数据
            if (StringUtils.isNotBlank(queryStr)) {
                // Stored with plain set, so the request string has no expiry and survives the data
                // keys.
                jedisCluster.set(getKey(key, iDragonCache, queryKeySuffix), queryStr);
            }
        }
    }
    /**
     * Resolves the cluster from the annotation's cacheClientName; every Redis access in this class
     * goes through here.
     */
    private JedisCluster getRedisCluster(IDragonCache iDragonCache) {
        return getRedisCluster(iDragonCache.cacheClientName());
    }

}
