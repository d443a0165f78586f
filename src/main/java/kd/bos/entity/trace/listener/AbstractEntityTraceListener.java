/*
 * Base of the entity-trace listeners. It keeps the config the tracer hands in, so subclasses can
 * switch tracing settings, and turns event and close into doEvent and doClose. The exception
 * callbacks and create do nothing unless a subclass overrides them; the writer manager and the
 * scheme parameter are not used.
 */
package kd.bos.entity.trace.listener;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.ListenSchemeParam;
import kd.bos.dataentity.trace.WriterManager;

/**
 * 监听器基类
 */
public abstract class AbstractEntityTraceListener implements EntityTraceListener {

    private EntityTraceConfig config;

    @Override
    public void setWriterManager(WriterManager writerManager) {
        // ignore
    }

    @Override
    public void setConfig(EntityTraceConfig config) {
        this.config = config;
    }

    public EntityTraceConfig getConfig() {
        return config;
    }

    @Override
    public void setParam(ListenSchemeParam param) {
        // ignore
    }

    @Override
    public void event(EntityTraceSpanInfo span, String event) {
        doEvent(span, event);
    }

    @Override
    public void throwException(EntityTraceSpanInfo span, String msg, Throwable e) {
        // ignore
    }

    @Override
    public void ignoreException(EntityTraceSpanInfo span) {
        // ignore
    }

    @Override
    public void error(EntityTraceSpanInfo span, String msg, Throwable e) {
        // ignore
    }

    @Override
    public void close(EntityTraceSpanInfo span) {
        doClose(span);
    }

    protected abstract void doEvent(EntityTraceSpanInfo span, String event);

    protected abstract void doClose(EntityTraceSpanInfo span);

}
