/*
 * Bridges cached-method calls and query parameters. loadData rebuilds arguments from a query
 * string and invokes the held method on its bean, while getQueryHandler picks the IQueryHandler
 * out of live call arguments. An invocation failure prints a stack trace and returns null instead
 * of throwing.
 */
package store.idragon.tool.cache.util;

import java.lang.reflect.Type;

import store.idragon.tool.cache.handler.DefaultQueryHandler;
import store.idragon.tool.cache.inf.IQueryHandler;
import store.idragon.tool.cache.info.MethodHolder;

public class RequestUtils {
    /**
     * Created on the first getQueryHandler call that finds no IQueryHandler, then reused for every
     * later such call.
     */
    private static IQueryHandler iQueryHandler;

    public static Object loadData(MethodHolder methodHolder, String queryStr) {
        Type[] types = methodHolder.getMethod().getGenericParameterTypes();
        Object[] requestList = new Object[types.length];
        try {
            initParams(types, requestList, queryStr);
            return methodHolder.getMethod().invoke(methodHolder.getBean(), requestList);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Developer need to use IQueryHandler as Param.
     * Only the first param that can be created as IQueryHandler is filled,
     * all other params are null.
     *
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    private static void initParams(Type[] types, Object[] requestList, String queryStr)
            throws InstantiationException, IllegalAccessException {

        boolean hasQuery = false;
        for (int i = 0; i < types.length; i++) {
            Type type = types[i];
            if (!hasQuery) {
                try {
                    // A parameterized type fails the cast to Class, and an instance that is not an
                    // IQueryHandler fails the implicit cast after newInstance. Both land in the
                    // generic catch, leave the slot null and let the scan move on. For (String s,
                    // MyQuery q), slot 0 stays null and q is built and filled from queryStr.
                    @SuppressWarnings("unchecked")
					Class<IQueryHandler> clazz = (Class<IQueryHandler>)type;
                    IQueryHandler request = clazz.newInstance();
                    request.initParams(queryStr);
                    requestList[i] = request;
                    hasQuery = true;
                } catch (InstantiationException | IllegalAccessException ex) {
                    ex.printStackTrace();
                    requestList[i] = null;
                } catch (Exception ex) {
                    requestList[i] = null;
                }
            } else {
                requestList[i] = null;
            }
        }
    }

    /**
     * Returns the first argument that is an IQueryHandler. With none, or with null or empty args,
     * it falls back to the shared default handler.
     */
    public static IQueryHandler getQueryHandler(Object[] args) {
        if (args != null && args.length > 0) {
            for (Object item : args) {
                if (item instanceof IQueryHandler) {
                    return (IQueryHandler) item;
                }
            }
        }
        return getDefaultQueryHandler();
    }


    private static IQueryHandler getDefaultQueryHandler() {
        if (iQueryHandler == null) {
            iQueryHandler = new DefaultQueryHandler();
        }
        return iQueryHandler;
    }
}
