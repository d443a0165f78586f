/*
 * The realtime collector: a trace writer that, only while the realtime flag is on, buffers one
 * message package per call for the viewer. A created span becomes a message with its tags as text,
 * written text becomes a message under its span with a new negative id, and a closed span becomes
 * a cost record.
 */
package kd.bos.entity.trace.cache;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTraceWriter;
import kd.bos.entity.trace.tagval.TagValue;

/**
 * 实时跟踪信息采集
 */
public class MessageCacheWriter implements EntityTraceWriter {

    /**
     * Ids of written texts count down from -1, so they never meet span ids.
     */
    private static final AtomicLong INFO_ID = new AtomicLong();

    @Override
    public void create(EntityTraceSpanInfo span) {
        if (!TraceCache.realtime) {
            return;
        }
        StringBuilder tags = new StringBuilder();
        for (Map.Entry<String, String> entry : span.getTags().entrySet()) {
            if (tags.length() > 0) {
                tags.append(System.lineSeparator());
            }
            tags.append(entry.getKey()).append(": ").append(TagValue.convToString(entry.getValue()));
        }
        EntityTraceSpanInfo parent = span.getParent();
        MessagePackage mp = new MessagePackage(System.currentTimeMillis());
        mp.getMessages().add(new MessagePackage.Message(span.getId(), parent == null ? 0 : parent.getId(),
            span.getStartTime(), 0, level(span), span.getType(), span.getName(), tags.toString(), null));
        buffer(mp);
    }

    @Override
    public void write(EntityTraceSpanInfo span, String info, InfoLevel level) {
        if (!TraceCache.realtime) {
            return;
        }
        MessagePackage mp = new MessagePackage(System.currentTimeMillis());
        mp.getMessages().add(new MessagePackage.Message(INFO_ID.decrementAndGet(), span.getId(), mp.getCreateTime(),
            0, level(span) + 1, span.getType(), span.getName(), info, level.name()));
        buffer(mp);
    }

    @Override
    public void close(EntityTraceSpanInfo span) {
        if (!TraceCache.realtime) {
            return;
        }
        MessagePackage mp = new MessagePackage(System.currentTimeMillis());
        mp.getCosts().add(new MessagePackage.Cost(span.getId(), span.getCost()));
        buffer(mp);
    }

    /**
     * 层级：根span为1
     */
    private static int level(EntityTraceSpanInfo span) {
        int level = 1;
        for (EntityTraceSpanInfo parent = span.getParent(); parent != null; parent = parent.getParent()) {
            level++;
        }
        return level;
    }

    private static void buffer(MessagePackage mp) {
        synchronized (TraceCache.PACKAGES) {
            TraceCache.PACKAGES.add(mp);
        }
    }

}
