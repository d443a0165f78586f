// Stand-in for the host platform, which is not available here: the tracer's settings that listeners may change.
package kd.bos.dataentity.trace;

public class EntityTraceConfig {

    private volatile boolean skipFormService;

    public boolean isSkipFormService() {
        return skipFormService;
    }

    public void setSkipFormService(boolean skipFormService) {
        this.skipFormService = skipFormService;
    }
}
