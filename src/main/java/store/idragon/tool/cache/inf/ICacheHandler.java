package store.idragon.tool.cache.inf;

/**
 * Cache handler - Cache client and cache aspect.
 */
public interface ICacheHandler extends ICacheCli, ICacheAspect {
}
