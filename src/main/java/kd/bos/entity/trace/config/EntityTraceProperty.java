/*
 * Reads entity-trace settings from the properties file named below, loaded through this class's
 * own class loader, and exposes them through a static lookup backed by one shared instance.
 */
package kd.bos.entity.trace.config;

import kd.bos.properties.AbstractPropertyReader;

public class EntityTraceProperty extends AbstractPropertyReader {

    private static final EntityTraceProperty INSTANCE = new EntityTraceProperty();

    @Override
    protected String getConfigFileName() {
        return "bos-entity-trace_config.properties";
    }

    @Override
    protected ClassLoader getClassLoader() {
        return EntityTraceProperty.class.getClassLoader();
    }

    public static String get(String key) {
        return INSTANCE.getProperty(key);
    }

}
