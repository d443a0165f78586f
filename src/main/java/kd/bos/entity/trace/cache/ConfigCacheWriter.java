/*
 * Switches realtime collection on or off for the trace collector.
 */
package kd.bos.entity.trace.cache;

/**
 * 实时跟踪开关
 */
public class ConfigCacheWriter {

    public static void setRealtime(boolean realtime) {
        TraceCache.realtime = realtime;
    }

}
