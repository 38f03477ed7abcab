/*
 * Spring component that scans beans carrying Component or IDragonCacheManage once the context
 * refreshes, and indexes their public IDragonCache methods by cache code. setApplicationContext
 * must run before the refresh event, because the scan reads beans from the stored context.
 * getContainer and getBeansContainer return null until the first refresh. Proxied beans are
 * unwrapped to their target, so stored methods run directly on the real object.
 */
package store.idragon.tool.cache.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

import store.idragon.tool.cache.anno.IDragonCache;
import store.idragon.tool.cache.anno.IDragonCacheManage;
import store.idragon.tool.cache.info.MethodHolder;

@Component
public class IDragonCacheContext implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    private final Logger logger = LoggerFactory.getLogger(IDragonCacheContext.class);

    private ApplicationContext applicationContext;

    private Map<String, MethodHolder> container;
    private Map<String, Object> beansContainer;


    /**
     * List order decides the scan order, so with duplicate cache codes, beans found under
     * Component register first and win.
     */
    private List<Class<? extends Annotation>> getBeanAnnotationList() {
        List<Class<? extends Annotation>> list = new ArrayList<>();


        list.add(Component.class);
        list.add(IDragonCacheManage.class);

        return list;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        // Both maps are rebuilt on every refresh event, so a second refresh does not keep entries
        // from the earlier scan.
        container = new HashMap<>();
        beansContainer = new HashMap<>();

        for (Class<? extends Annotation> item : getBeanAnnotationList()) {
            initMethodHolder(container, item);
        }
    }


    private void initMethodHolder(Map<String, MethodHolder> container, Class<? extends Annotation> myClass) {
        String[] names = applicationContext.getBeanNamesForAnnotation(myClass);
        if (names == null || names.length <= 0) {
            return;
        }

        for (String name : names) {
            Object bean = applicationContext.getBean(name);
            // 代理bean取其目标对象，加载缓存时直接执行业务方法而不经切面
            if (AopUtils.isAopProxy(bean)) {
                // getSingletonTarget yields null when the proxy's target is not one fixed object.
                // Such a bean is still recorded below but contributes no methods, hence the null
                // check.
                bean = AopProxyUtils.getSingletonTarget(bean);
            }
            // skip beans already scanned for another annotation
            if (beansContainer.containsKey(name)) {
                continue;
            }
            beansContainer.put(name, bean);

            if (bean != null) {
                // getMethods covers public methods only, inherited ones included, so a non-public
                // annotated method is never registered.
                Method[] methods = bean.getClass().getMethods();
                for (Method method : methods) {

                    IDragonCache iDragonCache = AnnotationUtils.findAnnotation(method, IDragonCache.class);

                    if (iDragonCache != null) {
                        String cacheCode = iDragonCache.value();
                        // With duplicate codes, the first method found keeps the slot and later
                        // ones are logged and dropped. For example, two beans both using code
                        // "user" leave only the one scanned first.
                        if (container.containsKey(cacheCode)) {
                            logger.info("Find more than one cache[Id:{},name:{}],in Class {}, discard it now.", cacheCode, name, bean.getClass().getName());
                        } else {
                            container.put(cacheCode, new MethodHolder(bean, method, iDragonCache));
                        }
                    }
                }
            }
        }
    }

    public Map<String, MethodHolder> getContainer() {
        return container;
    }

    public Map<String, Object> getBeansContainer() {
        return beansContainer;
    }
}
