// Stand-in for the host platform, which is not available here: a writer that the tracer hands spans and texts to.
package kd.bos.dataentity.trace;

public interface EntityTraceWriter {

    enum InfoLevel {
        IMPORTANT
    }

    void create(EntityTraceSpanInfo span);

    void write(EntityTraceSpanInfo span, String info, InfoLevel level);

    void close(EntityTraceSpanInfo span);
}
