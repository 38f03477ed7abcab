/*
 * Redis lock helpers on a JedisCluster. The stored value is the lock's expiry in epoch
 * milliseconds, and acquireLock returns it as a token or null, which releaseLock needs back.
 */
package store.idragon.tool.cache.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class RedisLockUtils {
    public static Logger logger = LoggerFactory.getLogger(RedisLockUtils.class);

    public static String acquireLock(JedisCluster jedisCluster, String lock, Long expired) {
        // 锁的值, 锁的过期时间
        long value = System.currentTimeMillis() + expired;

        // With expired 5000 at time 1000, the stored value is 6000. setnx returns 1 only if the
        // key was absent, and pexpire then lets Redis drop it after 5000 ms.
        long acquired = jedisCluster.setnx(lock, String.valueOf(value));
        boolean success;
        if (acquired == 1) {
            // 获取锁成功
            success = true;
            jedisCluster.pexpire(lock, expired);
        } else {
            // 获取锁失败
            long oldValue;
            try {
                // 获取里面的过期时间值
                oldValue = Long.parseLong(jedisCluster.get(lock));
            } catch (Exception e) {
                logger.error("get lock fail:", e);
                return null;
            }
            // 旧锁是否已过期
            if (oldValue < System.currentTimeMillis()) {
                // 获取上一个锁的时间
                String getValue = jedisCluster.getSet(lock, String.valueOf(value));
                // Winning a stale lock requires getSet to hand back exactly the expiry read
                // earlier. A caller that raced in between gets a different value and fails.
                if (Long.parseLong(getValue) == oldValue) {
                    // 获取锁成功
                    success = true;
                    jedisCluster.pexpire(lock, expired);
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
        }
        return success ? String.valueOf(value) : null;
    }

    public static void releaseLock(JedisCluster jedisCluster, String lock, String value) {
        long current = System.currentTimeMillis();
        // Deletes only while the token's expiry is still ahead and the stored value still matches,
        // so a lock already taken over is left alone.
        if (current < Long.parseLong(value) && value.equals(jedisCluster.get(lock))) {
            jedisCluster.del(lock);
        }
    }
}
