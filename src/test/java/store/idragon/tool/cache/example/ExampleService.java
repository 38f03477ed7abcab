/*
 * Cached business methods whose counter rises only on real execution, letting callers tell cache
 * hits from runs.
 */
package store.idragon.tool.cache.example;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import store.idragon.tool.cache.anno.IDragonCache;
import store.idragon.tool.cache.anno.IDragonCacheManage;

/**
 * 示例服务：一个按请求缓存的方法，一个无参数的方法
 */
@IDragonCacheManage
public class ExampleService {

    /**
     * The counter is held per service instance and counts executions of both cached methods
     * together.
     */
    private final AtomicInteger calls = new AtomicInteger();

    /**
     * getItem caches per query key, giving key item_<id>, for 60 seconds.
     */
    @IDragonCache(value = "item", cacheSecond = 60)
    public String getItem(ExampleQuery query) {
        return "item " + query.getId() + " #" + calls.incrementAndGet();
    }

    /**
     * getAll takes no key argument and also keeps a 60-second transit copy, which clearCache
     * removes too.
     */
    @IDragonCache(value = "all", cacheSecond = 60, transitSecond = 60)
    public List<String> getAll() {
        return Arrays.asList("all", "#" + calls.incrementAndGet());
    }

    /**
     * 业务方法执行次数
     *
     * @return
     */
    public int getCalls() {
        return calls.get();
    }
}
