/*
 * Gives the default cache handler one JedisCluster for the local cluster. Client name "" maps to
 * it, and every other name gets null, which the tests show makes annotated methods run uncached.
 */
package store.idragon.tool.cache.example;

import org.springframework.stereotype.Component;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

import store.idragon.tool.cache.handler.DefaultCacheHandler;

/**
 * 示例缓存处理器：默认客户端名称("")对应本机Redis集群，端口取自REDIS_PORT(默认7000)
 */
@Component
public class ExampleCacheHandler extends DefaultCacheHandler {

    /**
     * The cluster is built at construction. A non-numeric REDIS_PORT fails with
     * NumberFormatException and stops bean creation.
     */
    private final JedisCluster jedisCluster = new JedisCluster(
            new HostAndPort("127.0.0.1", Integer.parseInt(System.getenv().getOrDefault("REDIS_PORT", "7000"))));

    /**
     * 只认默认客户端名称
     *
     * @param clientName
     * @return
     */
    @Override
    protected JedisCluster getRedisCluster(String clientName) {
        return "".equals(clientName) ? jedisCluster : null;
    }
}
