/*
 * Mutable holder for one cache entry's query string, cache id, stored content and status, with
 * plain getters and setters and no validation.
 */
package store.idragon.tool.cache.info;

public class CacheInfo {
    private String queryStr;
    private String cacheId;
    private String cacheContent;
    /**
     * Starts null and stays null until set, because nothing here defaults it to NORMAL.
     */
    private CacheStatus cacheStatus;

    public String getQueryStr() {
        return queryStr;
    }

    public void setQueryStr(String queryStr) {
        this.queryStr = queryStr;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public String getCacheContent() {
        return cacheContent;
    }

    public void setCacheContent(String cacheContent) {
        this.cacheContent = cacheContent;
    }

    public CacheStatus getCacheStatus() {
        return cacheStatus;
    }

    public void setCacheStatus(CacheStatus cacheStatus) {
        this.cacheStatus = cacheStatus;
    }
}
