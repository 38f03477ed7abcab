/*
 * Around advice for methods annotated with IDragonCache, serving their results from a cache entry
 * chosen by a query handler built from the call arguments. around first checks that the method
 * returns a value, that the annotation names a key and that the named cache client exists; if any
 * check fails it simply proceeds. Otherwise it asks cacheHandler for the entry's status. A fresh
 * entry is read back, an expired one is rebuilt by the caller holding the lock, and a transit
 * entry returns the stale copy while a pool thread rebuilds it. In both locked paths saveData is
 * called before releaseLock.
 */
package store.idragon.tool.cache;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import store.idragon.tool.base.StringUtils;
import store.idragon.tool.cache.anno.IDragonCache;
import store.idragon.tool.cache.inf.ICacheAspect;
import store.idragon.tool.cache.inf.IQueryHandler;
import store.idragon.tool.cache.info.CacheStatus;
import store.idragon.tool.cache.util.RequestUtils;

/**
 * 缓存封装处理实体
 */
@Order(1)
@Aspect
@Component
public class AspectCache {

    final private Logger logger = LoggerFactory.getLogger(AspectCache.class);

    /**
     * 缓存处理器
     */
    @Autowired
    private ICacheAspect cacheHandler;

    /**
     * 创建子线程处理子任务
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(10);

    /**
     * Matches any method annotated with IDragonCache; the empty aop method only gives the pointcut
     * a name that around refers to.
     */
    @Pointcut("@annotation(store.idragon.tool.cache.anno.IDragonCache)")
    public void aop() {
    }

    /**
     * Returns either the business method's result or cached data rebuilt as the method's generic
     * return type; exceptions from proceed on the calling thread propagate to the caller.
     */
    @Around("aop()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {

        logger.info("Start cache handler:{}#{}",
                joinPoint.getTarget().getClass().getName(),
                joinPoint.getSignature().getName());

        Object data = null;

        //获得返回值类型
        Type returnType = getReturnType(joinPoint);
        //请求实体
        IQueryHandler queryHandler = getQueryHandler(joinPoint);

        //注解实体
        IDragonCache iDragonCache = getAnnotation(joinPoint);

        //是否需要做拦截处理
        boolean iDragonCacheWork = true;
        // A void method has nothing to cache; getGenericReturnType of a void method is void.class,
        // whose type name is "void", so such methods bypass caching entirely.
        if ("void".equalsIgnoreCase(returnType.getTypeName())) {
            iDragonCacheWork = false;
            logger.warn("Can't use for method no returnType,IDragonCache is not working.");
        } else if (StringUtils.isBlank(iDragonCache.value())) {
            iDragonCacheWork = false;
            logger.warn("Can't find cache key,IDragonCache is not working.");
        } else if (!cacheHandler.findCacheClient(iDragonCache)) {
            iDragonCacheWork = false;
            logger.warn("Can't find cacheClient[name:{}],IDragonCache is not working.",iDragonCache.cacheClientName());
        }

        if (!iDragonCacheWork) {
            data = joinPoint.proceed();
        } else {
            logger.info("Handler cache with {}", iDragonCache.value());

            //判断缓存状态
            CacheStatus status = cacheHandler.getStatus(queryHandler, iDragonCache);
            switch (status) {
                case EXPIRE:
                    //已过期，正式缓存和中转缓存都没有数据
                    //取锁
                    String lockValue = cacheHandler.getLock(queryHandler,iDragonCache);
                    //不允许并发执行时，等待持锁请求保存数据，或在其释放锁后取锁
                    while (lockValue == null && !iDragonCache.multiExecute()
                            && cacheHandler.getStatus(queryHandler, iDragonCache) == CacheStatus.EXPIRE) {
                        // Polls every 100 ms. The loop ends only when this caller gets the lock or
                        // another caller has stored data so the status is no longer EXPIRE; when
                        // multiExecute is true it never loops.
                        Thread.sleep(100);
                        lockValue = cacheHandler.getLock(queryHandler,iDragonCache);
                    }
                    // Example: with multiExecute false, a caller that waited until the lock holder
                    // saved data leaves the loop with lockValue null and reads that data through
                    // getData below.
                    boolean hasLock = lockValue != null;
                    //并相应处理
                    if (hasLock) {
                        // The finally block runs even when the method throws, so the lock is
                        // released and saveData receives data still null; saving precedes
                        // releasing so waiters that see the status change find the new value.
                        try {
                            //获得数据
                            data = joinPoint.proceed(joinPoint.getArgs());
                        } finally {
                            //保存数据
                            cacheHandler.saveData(queryHandler, iDragonCache, data);
                            //释放锁
                            cacheHandler.releaseLock(queryHandler, iDragonCache, lockValue);
                        }
                    } else {
                        //获取不到锁，根据缓存配置决定处理逻辑
                        if (iDragonCache.multiExecute()) {
                            //并发执行启用，进入业务方法
                            data = joinPoint.proceed(joinPoint.getArgs());
                        } else {
                            //持锁请求已保存数据，取缓存数据
                            data = cacheHandler.getData(queryHandler, iDragonCache, returnType);
                        }
                    }
                    break;
                // The main copy is gone but an older copy is still readable, so this caller
                // answers with stale data and only the lock winner schedules a refresh.
                case TRANSIT:
                    //正式缓存失效但处于中转缓存的情况
                    //取锁
                    String transitLock = cacheHandler.getLock(queryHandler,iDragonCache);
                    // hasLock was declared in the EXPIRE case; all cases of a switch share one
                    // block scope, so it is assigned here, not redeclared.
                    hasLock = transitLock != null;
                    //启用子线程处理
                    if (hasLock) {
                        //如果抢到锁，使用子线程处理。如果没抢到锁直接返回旧数据，不进行异步任务处理。
                        pool.execute(new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                Object storeData =null;
                                // Runs on a pool thread, possibly after around has returned,
                                // reusing the captured joinPoint and arguments; a failure is
                                // logged and storeData stays null, and the lock is released either
                                // way.
                                try {
                                    //获取子线程数据
                                    storeData = joinPoint.proceed(joinPoint.getArgs());
                                } catch (Throwable throwable) {
                                    logger.error("Sub thread execute failed:",throwable);
                                    throwable.printStackTrace();
                                }finally {
                                    //保存子程序数据
                                    cacheHandler.saveData(queryHandler, iDragonCache, storeData);
                                    //释放锁
                                    cacheHandler.releaseLock(queryHandler, iDragonCache, transitLock);
                                }
                            }
                        });
                    }
                    //返回旧数据，无论是否抢夺到锁
                    data = cacheHandler.getData(queryHandler, iDragonCache, returnType);
                    break;
                // Covers NORMAL and any other status: the entry is fresh, so the business method
                // is not called.
                default:
                    //未过期。直接取缓存数据
                    data = cacheHandler.getData(queryHandler, iDragonCache, returnType);
                    break;
            }
        }

        logger.info("End cache handler:{}#{}",
                joinPoint.getTarget().getClass().getName(),
                joinPoint.getSignature().getName());

        return data;
    }

    /**
     * 获得使用注解
     *
     * @param joinPoint
     * @return
     */
    private IDragonCache getAnnotation(ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        return method.getAnnotation(IDragonCache.class);
    }

    /**
     * 获得返回值类型
     *
     * @param joinPoint
     * @return
     */
    private Type getReturnType(ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        // The generic type keeps type arguments, for example List<String> rather than List, and is
        // passed to getData so cached data can be rebuilt as the declared type.
        return method.getGenericReturnType();
    }

    /**
     * 获得参数方法的Handler封装
     *
     * @param joinPoint
     * @return
     */
    private IQueryHandler getQueryHandler(ProceedingJoinPoint joinPoint) {

        Object[] args = joinPoint.getArgs();

        // Built once from the call's arguments and passed to every cacheHandler call in around,
        // which use it to pick the entry for this call.
        return RequestUtils.getQueryHandler(args);
    }

}
