package kd.bos.entity.trace.config;

/**
 * 配置文件的key定义
 */
public interface EntityTracePropertyKey {

    /**
     * 指南URL
     */
    String GUIDE_URL = "guide_url";

}
