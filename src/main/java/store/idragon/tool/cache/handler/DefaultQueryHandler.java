/*
 * Fallback query handler with fixed key "idr" and a placeholder query string, so all calls using
 * it share one cache entry.
 */
package store.idragon.tool.cache.handler;

import store.idragon.tool.cache.inf.IQueryHandler;

/**
 * 默认处理的请求值
 */
public class DefaultQueryHandler implements IQueryHandler {

    public static final String ALL_METHOD_KEY ="idr";

    @Override
    public String getKey() {
        return ALL_METHOD_KEY;
    }

    /**
     * 获得请求体字符串
     *
     * @return
     */
    @Override
    public String getQueryStr() {
        return "unKnow";
    }
}
