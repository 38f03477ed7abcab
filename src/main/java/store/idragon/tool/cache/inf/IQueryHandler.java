package store.idragon.tool.cache.inf;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * Input params - interface for query params. Generate cache Id via this param.
 */
public interface IQueryHandler extends Serializable {

    String getKey();

    /**
     * Excluded from serialization so the JSON built here does not include this getter's own
     * output.
     */
    @JSONField(serialize = false)
    default String getQueryStr() {
        return JSONObject.toJSONString(this);
    }


    /**
     * No-op by default; implementations rebuild their fields from queryStr.
     */
    default void initParams(String queryStr){

    }
}
