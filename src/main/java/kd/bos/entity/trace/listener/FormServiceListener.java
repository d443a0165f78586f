/*
 * Turns off FormService tracing while the entity trace view form itself is being served, so the
 * viewer does not trace its own calls. When a FormService span opens on a request whose query
 * string or client URL names that form, it sets the config's skip flag and remembers that span's
 * id. When that same span closes, the flag is cleared again.
 */
package kd.bos.entity.trace.listener;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;

/**
 * 监听表单服务调用，跳过实体监控查看界面自身发起的服务调用
 *
 */
public class FormServiceListener extends AbstractEntityTraceListener {

    private static final Set<String> TYPES;

    private static final Set<String> SKIP_ENTITY_NUMBERS;

    static {
        TYPES = new HashSet<>(1);
        SKIP_ENTITY_NUMBERS = new HashSet<>(1);
        TYPES.add("FormService");
        SKIP_ENTITY_NUMBERS.add("bos_entitytraceview");
    }

    /**
     * 当前监听器跳过的服务调用span的id
     */
    private Long skipSpanId = null;

    public FormServiceListener() {
    }

    @Override
    public Set<String> getListenTypes() {
        return TYPES;
    }

    @Override
    public void create(EntityTraceSpanInfo span) {
        // The null check makes the outermost matching span the only owner of the skip flag, so
        // nested FormService spans opened meanwhile cannot overwrite the remembered id.
        if (skipSpanId == null && getListenTypes().contains(span.getType())) {
            String queryString = RequestContext.get().getQueryString();
            String uri = RequestContext.get().getClientUrl();
            // Without both request values there is nothing to match against, so the call is traced
            // normally.
            if (queryString == null || uri == null) {
                return;
            }
            for (String entityNumber : SKIP_ENTITY_NUMBERS) {
                if (queryString.indexOf(entityNumber) > -1 || uri.indexOf("/" + entityNumber + "/") > -1) {
                    // 跳过当前服务调用
                    getConfig().setSkipFormService(true);
                    skipSpanId = span.getId();
                    break;
                }
            }
        }
    }

    @Override
    protected void doEvent(EntityTraceSpanInfo span, String event) {

    }

    @Override
    protected void doClose(EntityTraceSpanInfo span) {
        // Only the span that set the flag can clear it; closing any other span leaves skipping on.
        if (skipSpanId != null && Long.compare(skipSpanId, span.getId()) == 0) {
            skipSpanId = null;
            getConfig().setSkipFormService(false);
        }
    }

}
