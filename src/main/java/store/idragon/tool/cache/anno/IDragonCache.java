package store.idragon.tool.cache.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标记请求缓存处理
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IDragonCache {

    /**
     * 获得方法的预加载编号
     *
     * @return
     */
    String cacheId() default "";

    /**
     * 对应缓存的key ,建议用方法名称,参数中没有传入的项暂时无法实现缓存部分数据
     */
    String value();

    /**
     * 缓存客户端标识,默认将使用默认方式获取客户端
     *
     * @return
     */
    String cacheClientName() default "";

    /**
     * 是否允许同一时间大量请求
     *
     * @return 允许返回true，不允许返回false
     */
    boolean multiExecute() default false;

    /**
     * 缓存时长 单位:s
     */
    long cacheSecond() default 3;

    /**
     * 缓存过期后的中转时间,在过期后的该时间内将返回旧数据,不进入业务方法。如果配置小于或等于0,表示不启用中转缓存
     *
     * @return
     */
    long transitSecond() default 0;

}
