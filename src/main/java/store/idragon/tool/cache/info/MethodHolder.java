/*
 * Pairs a bean with one of its Methods and that method's IDragonCache annotation, so the method
 * can later be invoked reflectively on the bean. Fields are set only by the constructor and read
 * through getters.
 */
package store.idragon.tool.cache.info;

import java.lang.reflect.Method;

import store.idragon.tool.cache.anno.IDragonCache;

public class MethodHolder {
    private Object bean;
    private Method method;
    private IDragonCache iDragonCache;

    public MethodHolder(Object bean, Method method, IDragonCache iDragonCache) {
        this.bean = bean;
        this.method = method;
        this.iDragonCache = iDragonCache;
    }

    public Object getBean() {
        return bean;
    }

    public Method getMethod() {
        return method;
    }

    public IDragonCache getDragonCache() {
        return iDragonCache;
    }






}
