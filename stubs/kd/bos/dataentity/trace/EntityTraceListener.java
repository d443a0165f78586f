// Stand-in for the host platform, which is not available here: a listener that the tracer tells of the spans of its listen types.
package kd.bos.dataentity.trace;

import java.util.Set;

public interface EntityTraceListener {

    void setWriterManager(WriterManager writerManager);

    void setConfig(EntityTraceConfig config);

    void setParam(ListenSchemeParam param);

    Set<String> getListenTypes();

    default void create(EntityTraceSpanInfo span) {
    }

    void event(EntityTraceSpanInfo span, String event);

    void throwException(EntityTraceSpanInfo span, String msg, Throwable e);

    void ignoreException(EntityTraceSpanInfo span);

    void error(EntityTraceSpanInfo span, String msg, Throwable e);

    void close(EntityTraceSpanInfo span);
}
