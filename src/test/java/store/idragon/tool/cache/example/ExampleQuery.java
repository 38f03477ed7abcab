/*
 * Request object whose id is the cache key. It is restored from the stored JSON query string when
 * a cache is reloaded.
 */
package store.idragon.tool.cache.example;

import com.alibaba.fastjson.JSONObject;

import store.idragon.tool.cache.inf.IQueryHandler;

/**
 * 示例请求：按id缓存
 */
public class ExampleQuery implements IQueryHandler {

    private String id;

    /**
     * The no-argument constructor leaves id null until setId or initParams fills it.
     */
    public ExampleQuery() {
    }

    public ExampleQuery(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return id;
    }

    /**
     * 从getQueryStr写出的字符串还原参数
     *
     * @param queryStr
     */
    @Override
    public void initParams(String queryStr) {
        // If the JSON has no "id" field, id becomes null, and non-JSON input throws.
        id = JSONObject.parseObject(queryStr).getString("id");
    }
}
