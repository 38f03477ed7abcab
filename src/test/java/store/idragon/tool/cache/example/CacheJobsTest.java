/*
 * Tests the annotation-driven Redis caching end to end against a local Redis cluster. A single
 * Spring context built from ExampleConfig plus the Options bean supplies the proxied services, the
 * cache client and the handler's JedisCluster. Each test starts from an empty cluster, because
 * flush runs flushAll before every test. The tests then check the keys written to Redis, TTLs,
 * transit copies, lock behaviour, uncached fallbacks, the registered-method container and the
 * client's info, clear and load operations. Counters are never reset, so assertions compare
 * before-and-after deltas rather than absolute values.
 */
package store.idragon.tool.cache.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.JedisCluster;

import store.idragon.tool.cache.CacheClient;
import store.idragon.tool.cache.anno.IDragonCache;
import store.idragon.tool.cache.info.CacheInfo;
import store.idragon.tool.cache.info.CacheStatus;
import store.idragon.tool.cache.info.MethodHolder;
import store.idragon.tool.cache.util.IDragonCacheContext;
import store.idragon.tool.cache.util.RedisLockUtils;
import store.idragon.tool.cache.util.RequestUtils;

/**
 * 缓存各项功能：示例配置加上一个不带组件注解的Options，针对本机Redis集群
 */
class CacheJobsTest {

    /**
     * Counts real executions of every Options method across all tests. Only the difference between
     * two reads means anything.
     */
    private static final AtomicInteger CALLS = new AtomicInteger();

    private static AnnotationConfigApplicationContext context;
    private static ExampleService service;
    private static Options options;
    private static CacheClient client;
    /**
     * This is the handler's own cluster for the default client name "", so raw reads and writes
     * hit the same keys the cache uses.
     */
    private static JedisCluster jedis;

    /**
     * 不是@Component，只注册为bean：切面生效，但不进缓存容器
     */
    public static class Options {
        /**
         * The 300 ms sleep makes a background refresh observable. transitSecond keeps a transit
         * copy that can still be served after the data key is gone.
         */
        @IDragonCache(value = "slow", transitSecond = 60)
        public String slow() throws InterruptedException {
            Thread.sleep(300);
            return "slow #" + CALLS.incrementAndGet();
        }

        /**
         * With default settings, a call waits while another holder owns "single_idr_lock" instead
         * of executing.
         */
        @IDragonCache("single")
        public String single() {
            return "single #" + CALLS.incrementAndGet();
        }

        /**
         * multiExecute lets the method run even while "multi_idr_lock" is held.
         */
        @IDragonCache(value = "multi", multiExecute = true)
        public String multi() {
            return "multi #" + CALLS.incrementAndGet();
        }

        /**
         * This method returns void, and the tests expect it to run on every call and leave no data
         * key.
         */
        @IDragonCache("void")
        public void nothing() {
            CALLS.incrementAndGet();
        }

        /**
         * The cache code is empty, which the tests expect to run uncached and write no "_idr_data"
         * key.
         */
        @IDragonCache("")
        public String blank() {
            return "blank #" + CALLS.incrementAndGet();
        }

        /**
         * ExampleCacheHandler returns null for client name "other", so this method runs uncached
         * every time.
         */
        @IDragonCache(value = "other", cacheClientName = "other")
        public String other() {
            return "other #" + CALLS.incrementAndGet();
        }

        /**
         * The first test expects two calls to return the same id, meaning the cached list is read
         * back as ExampleQuery objects.
         */
        @IDragonCache("queries")
        public List<ExampleQuery> queries() {
            return List.of(new ExampleQuery("q" + CALLS.incrementAndGet()));
        }

        /**
         * This method is not annotated and is only invoked through a hand-built MethodHolder. Only
         * the ExampleQuery argument decides the result.
         */
        public String numbered(Integer number, ExampleQuery query) {
            return query.getId();
        }
    }

    @BeforeAll
    static void start() {
        // Options is registered as a class rather than found by the component scan. It is still
        // proxied by the aspect but is absent from the cache container.
        context = new AnnotationConfigApplicationContext(ExampleConfig.class, Options.class);
        service = context.getBean(ExampleService.class);
        options = context.getBean(Options.class);
        client = context.getBean(CacheClient.class);
        // getRedisCluster is protected, and it is callable here only because this test shares the
        // handler's package.
        jedis = context.getBean(ExampleCacheHandler.class).getRedisCluster("");
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void flush() {
        // Wipes data, transit copies and locks so no key leaks between tests.
        jedis.flushAll();
    }

    @Test
    void cachesResultPerKeyAndServesItFromRedis() {
        // Exactly three real executions are expected: item 1, item 2 and the first getAll. The
        // repeat calls are served from Redis.
        int calls = service.getCalls();
        String one = service.getItem(new ExampleQuery("1"));
        assertEquals(one, service.getItem(new ExampleQuery("1")));
        assertNotEquals(one, service.getItem(new ExampleQuery("2")));
        List<String> all = service.getAll();
        assertEquals(all, service.getAll());
        assertEquals(calls + 3, service.getCalls());

        // Values are stored as JSON, so a String keeps its quotes. Keys follow the pattern
        // code_key_data, and the query string is stored under code_key_query for reloading.
        assertEquals("\"" + one + "\"", jedis.get("item_1_data"));
        assertTrue(jedis.ttl("item_1_data") > 0 && jedis.ttl("item_1_data") <= 60);
        assertEquals(new ExampleQuery("1").getQueryStr(), jedis.get("item_1_query"));
        // A method with no key argument uses "idr" in the key position, giving all_idr_data.
        assertNotNull(jedis.get("all_idr_data"));
        assertEquals(options.queries().get(0).getId(), options.queries().get(0).getId());
    }

    @Test
    void transitServesOldValueAndRefreshesInBackground() throws InterruptedException {
        // After the data key is deleted, the next call returns the old value from the transit copy
        // and refreshes in the background. The loop polls up to 50 × 100 ms = 5 s for the key to
        // return.
        String old = options.slow();
        jedis.del("slow_idr_data");
        assertEquals(old, options.slow());
        for (int i = 0; i < 50 && !jedis.exists("slow_idr_data"); i++) {
            Thread.sleep(100);
        }
        assertNotEquals(old, options.slow());
    }

    @Test
    void lockHoldsOffOthersAndMultiExecuteDecides() throws Exception {
        // A second acquire returns null while the lock is held, and releasing with the returned
        // token frees it. A key set without expiry is still acquired. A 100 ms lock has lapsed
        // after 200 ms, and releasing it with the outdated token leaves the new holder's key in
        // place.
        String held = RedisLockUtils.acquireLock(jedis, "test_lock", 5000L);
        assertNull(RedisLockUtils.acquireLock(jedis, "test_lock", 5000L));
        RedisLockUtils.releaseLock(jedis, "test_lock", held);
        assertNotNull(RedisLockUtils.acquireLock(jedis, "test_lock", 5000L));
        jedis.set("stale_lock", "1");
        assertNotNull(RedisLockUtils.acquireLock(jedis, "stale_lock", 5000L));
        String outlasted = RedisLockUtils.acquireLock(jedis, "short_lock", 100L);
        Thread.sleep(200);
        assertNotNull(RedisLockUtils.acquireLock(jedis, "short_lock", 5000L));
        RedisLockUtils.releaseLock(jedis, "short_lock", outlasted);
        assertTrue(jedis.exists("short_lock"));

        // Both method locks are taken here so that single blocks. Writing its data key makes the
        // waiter return that value without executing. multi runs anyway, so CALLS rises by exactly
        // 1.
        RedisLockUtils.acquireLock(jedis, "single_idr_lock", 5000L);
        RedisLockUtils.acquireLock(jedis, "multi_idr_lock", 5000L);
        int calls = CALLS.get();
        CompletableFuture<String> waiting = CompletableFuture.supplyAsync(options::single);
        Thread.sleep(300);
        jedis.set("single_idr_data", "\"saved by holder\"");
        assertEquals("saved by holder", waiting.get());
        assertEquals("multi #" + (calls + 1), options.multi());
        assertEquals(calls + 1, CALLS.get());
    }

    @Test
    void voidBlankValueAndUnknownClientRunUncached() {
        // Three methods called twice each give 6 real executions with nothing cached.
        int calls = CALLS.get();
        for (int i = 0; i < 2; i++) {
            options.nothing();
            options.blank();
            options.other();
        }
        assertEquals(calls + 6, CALLS.get());
        assertNull(jedis.get("void_idr_data"));
        assertNull(jedis.get("_idr_data"));
        assertNull(jedis.get("other_idr_data"));
    }

    @Test
    void registersCachedMethodsOfComponentBeansOnly() {
        // The container is keyed by cache code and holds only methods of @IDragonCacheManage
        // beans, so Options' "single" is missing.
        Map<String, MethodHolder> container = context.getBean(IDragonCacheContext.class).getContainer();
        assertEquals("getItem", container.get("item").getMethod().getName());
        assertEquals("getAll", container.get("all").getMethod().getName());
        assertFalse(container.containsKey("single"));
    }

    @Test
    void cacheInfoShowsStatusContentQueryAndId() {
        String one = service.getItem(new ExampleQuery("1"));
        CacheInfo info = client.getCacheInfo("item", "1");
        assertEquals(CacheStatus.NORMAL, info.getCacheStatus());
        assertEquals("\"" + one + "\"", info.getCacheContent());
        assertEquals(new ExampleQuery("1").getQueryStr(), info.getQueryStr());
        assertEquals("item_1", info.getCacheId());

        // "all" has not been called since the flush, so its status is EXPIRE. An unknown code
        // yields null info, and clear or load on it must not throw.
        assertEquals(CacheStatus.EXPIRE, client.getCacheInfo("all").getCacheStatus());
        assertNull(client.getCacheInfo("unknown"));
        client.clearCache("unknown");
        client.loadCache("unknown");
    }

    @Test
    void clearCacheRemovesDataAndTransitCopy() {
        // clearCache removes both the data key and its transit copy, so the next getAll executes
        // exactly once.
        service.getAll();
        int calls = service.getCalls();
        client.clearCache("all");
        assertFalse(jedis.exists("all_idr_data"));
        assertFalse(jedis.exists("all_idr_data_transit"));
        service.getAll();
        assertEquals(calls + 1, service.getCalls());
    }

    @Test
    void loadCacheRunsMethodWithStoredQuery() throws Exception {
        String first = service.getItem(new ExampleQuery("1"));
        int calls = service.getCalls();
        client.loadCache("item", "1");
        assertEquals(calls + 1, service.getCalls());
        String loaded = service.getItem(new ExampleQuery("1"));
        assertEquals("item 1 #" + (calls + 1), loaded);
        assertNotEquals(first, loaded);
        MethodHolder numbered = new MethodHolder(options, Options.class.getMethod("numbered", Integer.class, ExampleQuery.class), null);
        // loadData rebuilds the ExampleQuery from the JSON {"id":"3"} and invokes numbered, which
        // returns "3".
        assertEquals("3", RequestUtils.loadData(numbered, "{\"id\":\"3\"}"));
    }
}
