/*
 * Loads the saved entity trace config bill for realtime or background tracing through the data
 * service. When none is saved yet, a new bill of that form is returned with its realtime field set.
 */
package kd.bos.entity.trace.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataServiceHelper;

/**
 * 跟踪配置读取
 */
public class EntityTraceConfigReader {

    private static final String FORMID_ENTITY_TRACE_CONFIG = "bos_entitytraceconfig";

    private static final String KEY_REALTIME = "realtime";

    public static DynamicObject loadRealtimeConfig() {
        return loadConfig(true);
    }

    public static DynamicObject loadBackGroundConfig() {
        return loadConfig(false);
    }

    private static DynamicObject loadConfig(boolean realtime) {
        DynamicObject[] configObjs = DataServiceHelper.load(FORMID_ENTITY_TRACE_CONFIG, KEY_REALTIME, realtime);
        if (configObjs.length > 0) {
            return configObjs[0];
        }
        DynamicObject configObj = DataServiceHelper.newObject(FORMID_ENTITY_TRACE_CONFIG);
        configObj.set(KEY_REALTIME, realtime);
        return configObj;
    }

}
