// Stand-in for the host platform, which is not available here: the tracer that opens and closes spans and tells
// the listeners of each span's type, then the writers.
package standin;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.WriterManager;

public class Tracer {

    private final EntityTraceConfig config = new EntityTraceConfig();

    private final WriterManager writerManager;

    private final List<EntityTraceListener> listeners;

    private final Deque<EntityTraceSpanInfo> openSpans = new ArrayDeque<>();

    private long nextId = 1;

    public Tracer(WriterManager writerManager, EntityTraceListener... listeners) {
        this.writerManager = writerManager;
        this.listeners = Arrays.asList(listeners);
        for (EntityTraceListener listener : listeners) {
            listener.setConfig(config);
            listener.setWriterManager(writerManager);
        }
    }

    /** Opens a span under the innermost open one. */
    public EntityTraceSpanInfo open(String type, String name, Map<String, String> tags) {
        EntityTraceSpanInfo span = new EntityTraceSpanInfo(nextId++, type, name, openSpans.peek(), tags);
        openSpans.push(span);
        toListeners(span, listener -> listener.create(span));
        if (toWriters(span)) {
            writerManager.create(span);
        }
        return span;
    }

    public void close(EntityTraceSpanInfo span) {
        span.setCost(System.currentTimeMillis() - span.getStartTime());
        openSpans.remove(span);
        toListeners(span, listener -> listener.close(span));
        if (toWriters(span)) {
            writerManager.close(span);
        }
    }

    public void event(EntityTraceSpanInfo span, String event) {
        toListeners(span, listener -> listener.event(span, event));
    }

    public void throwException(EntityTraceSpanInfo span, String msg, Throwable e) {
        toListeners(span, listener -> listener.throwException(span, msg, e));
    }

    public void ignoreException(EntityTraceSpanInfo span) {
        toListeners(span, listener -> listener.ignoreException(span));
    }

    public void error(EntityTraceSpanInfo span, String msg, Throwable e) {
        toListeners(span, listener -> listener.error(span, msg, e));
    }

    private void toListeners(EntityTraceSpanInfo span, Consumer<EntityTraceListener> call) {
        listeners.stream().filter(listener -> listener.getListenTypes().contains(span.getType())).forEach(call);
    }

    /** While the skip flag is set, FormService spans reach no writer. */
    private boolean toWriters(EntityTraceSpanInfo span) {
        return !(config.isSkipFormService() && "FormService".equals(span.getType()));
    }
}
