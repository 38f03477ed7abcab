/*
 * Three states a cache entry can report: NORMAL, TRANSIT or EXPIRE.
 */
package store.idragon.tool.cache.info;

public enum  CacheStatus {
    NORMAL,
    TRANSIT,
    EXPIRE
}
