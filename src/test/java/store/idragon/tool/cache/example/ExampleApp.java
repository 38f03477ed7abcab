/*
 * Walks the cache client lifecycle for item keys "1" and "2". For each key it clears any leftover
 * entry, then calls getItem twice; the call count shows only one execution. It prints the cache
 * info as JSON, clears the entry, prints the info again, and reloads via loadCache, which runs the
 * method once more. Finally it asks for an unregistered code, which prints null.
 */
package store.idragon.tool.cache.example;

import com.alibaba.fastjson.JSONObject;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import store.idragon.tool.cache.CacheClient;

/**
 * 示例：缓存两个条目，查看、清理、重新加载，再查一个未注册的缓存代码
 */
public class ExampleApp {

    public static void main(String[] args) {
        // Try-with-resources closes the context, and with it the beans, when the demo ends.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class)) {
            ExampleService service = context.getBean(ExampleService.class);
            CacheClient client = context.getBean(CacheClient.class);
            for (String id : new String[]{"1", "2"}) {
                // Clearing first guarantees the first getItem executes, even if Redis kept the
                // entry from an earlier run.
                client.clearCache("item", id);
                ExampleQuery query = new ExampleQuery(id);
                System.out.println("get: " + service.getItem(query) + ", again: " + service.getItem(query)
                        + ", calls: " + service.getCalls());
                System.out.println("info: " + JSONObject.toJSONString(client.getCacheInfo("item", id)));
                client.clearCache("item", id);
                System.out.println("cleared: " + JSONObject.toJSONString(client.getCacheInfo("item", id)));
                client.loadCache("item", id);
                System.out.println("loaded: " + JSONObject.toJSONString(client.getCacheInfo("item", id))
                        + ", calls: " + service.getCalls());
            }
            System.out.println("unknown: " + client.getCacheInfo("unknown"));
        }
    }
}
