// The start: plays the host platform's part (see stubs/) and prints what each screen would show.

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.WriterManager;
import kd.bos.entity.trace.cache.MessageCacheWriter;
import kd.bos.entity.trace.listener.FormServiceListener;
import kd.bos.entity.trace.listener.KDErrorListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import standin.FormView;
import standin.Tracer;

/**
 * Runs the trace viewer from start to finish in one process: start, two traced requests, a
 * progress tick, focus, stop, the config form and close. After each step it prints the toolbar
 * state or the grid rows.
 */
public class EntityTraceExample {

    public static void main(String[] args) {
        // The writer manager holds only the realtime collector, which buffers nothing until the
        // viewer's start button turns the realtime flag on. The viewer must therefore be started
        // before the spans below are opened.
        WriterManager writerManager = new WriterManager();
        writerManager.addWriter(new MessageCacheWriter());
        // The two listeners produce the error-chain text and the skipping of the viewer's own
        // service calls that the later steps print.
        Tracer tracer = new Tracer(writerManager, new KDErrorListener(), new FormServiceListener());

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_entitytraceview");
        FormView viewer = FormView.open(parameter);
        Toolbar toolbar = viewer.getControl("tbmain");
        printButtons("opened", viewer);
        toolbar.click("tbnstart");
        printButtons("start", viewer);

        System.out.println("== a request of form bos_user: save fails in the inner call");
        // The service listener reads the request context to decide whether spans belong to the
        // viewer itself; this request names another form, so its spans are collected.
        request("formId=bos_user", "/ierp/bos_user/");
        EntityTraceSpanInfo outer = tracer.open("FormService", "invokeOperation", Collections.singletonMap("opKey", "save"));
        EntityTraceSpanInfo inner = tracer.open("FormService", "saveData", Collections.singletonMap("billNo", "BU-0001"));
        IllegalStateException error = new IllegalStateException("billno is duplicated");
        // The exception is reported where it was thrown, on the inner span. The error on the outer
        // span then writes one text holding the call chain from inner to outer.
        tracer.throwException(inner, "save failed", error);
        tracer.close(inner);
        tracer.error(outer, "save failed", error);
        tracer.close(outer);

        System.out.println("== a request of the viewer itself");
        // The spans of this request carry the viewer's form id, so their messages are not
        // buffered; only the cost of the span that set the skip flag passes.
        request("formId=bos_entitytraceview", "/ierp/bos_entitytraceview/");
        tracer.close(tracer.open("FormService", "getData", Collections.singletonMap("formId", "bos_entitytraceview")));
        // Clearing both values keeps later spans from being judged by this request.
        request(null, null);

        // A tick drains the buffer into the viewer's rows.
        viewer.<ProgressBar>getControl("progressbar").tick();
        printRows("viewer rows after a tick", viewer, "entryentity", "seq", "id", "pid", "createtime", "cost", "type", "message", "trace");

        // Row indexes are zero-based, so 1 selects the second row.
        viewer.selectRow("entryentity", 1);
        toolbar.click("tbnfocus");
        // The focus form opens as a child of the viewer, and the newest child is the last one in
        // the list.
        FormView focus = last(viewer.getChildren());
        printRows("focus on row 2 (" + focus.getFormShowParameter().getOpenStyle().getShowType() + ")", focus,
            "entryentity", "seq", "sourceseq", "id", "pid", "type");

        toolbar.click("tbnstop");
        printButtons("stop", viewer);
        toolbar.click("tbnconfig");
        FormView config = last(viewer.getChildren());
        System.out.println("== config (" + config.getFormShowParameter().getOpenStyle().getShowType() + ", realtime="
            + config.getModel().getDataEntity(true).get("realtime") + ")");
        printRows("schemes", config, "schemeentry", "schemeid", "schemename", "schemeenable", "schemedesc");
        // Clicking the guide icon records the guide address, which getUrls prints next.
        config.<Control>getControl("vectorap").click();
        System.out.println("guide url: " + config.getUrls());
        config.selectRow("schemeentry", 0);
        // The first scheme has no setting form, so the parameter button leaves a tip instead of
        // opening a child form.
        config.<Control>getControl("schemeparam").click();
        System.out.println("parameter button: " + config.getTips());
        config.close(null);

        // Closing the viewer also turns realtime collection off.
        viewer.close(null);
        System.out.println("== viewer closed");
    }

    private static void request(String queryString, String clientUrl) {
        RequestContext.get().setQueryString(queryString);
        RequestContext.get().setClientUrl(clientUrl);
    }

    /**
     * An empty list makes get(-1) throw, so this is only called right after a click that opened a
     * child form.
     */
    private static FormView last(List<FormView> views) {
        return views.get(views.size() - 1);
    }

    private static void printButtons(String step, FormView view) {
        StringBuilder line = new StringBuilder("== " + step + ": enabled");
        for (String key : new String[] { "tbnstart", "tbnpause", "tbnstop", "tbnconfig" }) {
            line.append(' ').append(key).append('=').append(view.isEnabled(key));
        }
        System.out.println(line);
    }

    /**
     * Prints one line per entry row with the named fields. A null value prints as "null", and line
     * breaks inside a value, such as multi-line tag text, are shown as " / ".
     */
    private static void printRows(String title, FormView view, String entryKey, String... fields) {
        System.out.println("== " + title);
        for (DynamicObject row : view.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey)) {
            StringBuilder line = new StringBuilder();
            for (String field : fields) {
                line.append(field).append('=').append(String.valueOf(row.get(field)).replace(System.lineSeparator(), " / ")).append("  ");
            }
            System.out.println(line);
        }
    }
}
