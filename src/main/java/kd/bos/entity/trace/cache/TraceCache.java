/*
 * The in-process holder shared by the cache classes: the realtime flag that the viewer switches
 * and the buffer of message packages that the collector fills and the viewer drains.
 */
package kd.bos.entity.trace.cache;

import java.util.ArrayList;
import java.util.List;

final class TraceCache {

    static volatile boolean realtime = false;

    static final List<MessagePackage> PACKAGES = new ArrayList<>();

    private TraceCache() {
    }

}
