/*
 * Drains the message buffer: every buffered package is returned in a mutable list and removed.
 */
package kd.bos.entity.trace.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取跟踪消息
 */
public class MessageCacheReader {

    public static List<MessagePackage> getAndRemove() {
        synchronized (TraceCache.PACKAGES) {
            List<MessagePackage> packages = new ArrayList<>(TraceCache.PACKAGES);
            TraceCache.PACKAGES.clear();
            return packages;
        }
    }

}
