/*
 * Tests the trace viewer plugin through its toolbar, progress bar and tree grid. Each test opens a
 * fresh viewer with realtime off and an empty buffer, and passes the tracer no listeners, so every
 * span is collected once start is clicked. A tick of the progress bar drains the buffered packages
 * into rows, and costs that arrive later fill rows that already exist. Stop, pause, clear, focus
 * and config are each checked by the rows, button states and child forms they leave behind.
 */
package kd.bos.entity.trace.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.WriterManager;
import kd.bos.entity.trace.cache.ConfigCacheWriter;
import kd.bos.entity.trace.cache.MessageCacheReader;
import kd.bos.entity.trace.cache.MessageCacheWriter;
import kd.bos.entity.trace.cache.MessagePackage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ProgressEvent;
import standin.FormView;
import standin.Tracer;

class EntityTraceViewPluginTest {

    private Tracer tracer;

    private FormView viewer;

    @BeforeEach
    void openViewer() {
        WriterManager writerManager = new WriterManager();
        writerManager.addWriter(new MessageCacheWriter());
        // No listeners are passed, so no span is skipped as a call of the viewer itself.
        tracer = new Tracer(writerManager);
        // The flag and the buffer are static and may still hold state from other tests.
        ConfigCacheWriter.setRealtime(false);
        MessageCacheReader.getAndRemove();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_entitytraceview");
        viewer = FormView.open(parameter);
    }

    private static void click(FormView view, String item) {
        view.<Toolbar>getControl("tbmain").click(item);
    }

    private void tick() {
        viewer.<ProgressBar>getControl("progressbar").tick();
    }

    private static List<DynamicObject> rows(FormView view) {
        return view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
    }

    private static List<Object> values(FormView view, String field) {
        return rows(view).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    private EntityTraceSpanInfo span(String name) {
        return tracer.open("FormService", name, Collections.singletonMap("formId", "bos_user"));
    }

    /**
     * Running means the progress bar is polling, start is disabled, and pause and stop are
     * enabled; stopped is the reverse.
     */
    private void assertRunning(boolean running) {
        assertEquals(running, viewer.<ProgressBar>getControl("progressbar").isStarted());
        assertEquals(!running, viewer.isEnabled("tbnstart"));
        assertEquals(running, viewer.isEnabled("tbnpause"));
        assertEquals(running, viewer.isEnabled("tbnstop"));
    }

    @Test
    void opensStopped() {
        assertRunning(false);
        assertTrue(viewer.isEnabled("tbnconfig"));
    }

    @Test
    void startSwitchesCollectionOn() {
        // Before start the flag is off, so this span leaves nothing in the buffer.
        span("before");
        assertTrue(MessageCacheReader.getAndRemove().isEmpty());
        click(viewer, "tbnstart");
        assertRunning(true);
        // Config stays disabled while collection runs.
        assertFalse(viewer.isEnabled("tbnconfig"));
        span("after");
        assertEquals(1, MessageCacheReader.getAndRemove().size());
    }

    @Test
    void tickShowsMessagesAndLaterCosts() throws Exception {
        click(viewer, "tbnstart");
        EntityTraceSpanInfo outer = span("invoke");
        EntityTraceSpanInfo inner = tracer.open("FormService", "load", Collections.emptyMap());
        tick();
        // Both rows are also sent to the client grid.
        assertEquals(2, viewer.getClientRows("entryentity").size());
        DynamicObject row = rows(viewer).get(0);
        assertEquals(Arrays.asList(1L, 2L), values(viewer, "id"));
        assertEquals(Arrays.asList(0L, 1L), values(viewer, "pid"));
        // The type column is indented by level: level 2 gets "|---", and each deeper level adds "|
        // " in front, as the level 3 row in the focus test shows.
        assertEquals(Arrays.asList("FormService.invoke", "|---FormService.load"), values(viewer, "type"));
        assertEquals(Arrays.asList(1, 2), values(viewer, "level"));
        assertEquals("formId: bos_user", row.get("message"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date(outer.getStartTime())),
            row.get("createtime"));
        // The second time column drops the milliseconds, so a start of 1234567 ms gives 1234000.
        assertEquals(new Date(outer.getStartTime() / 1000 * 1000), row.get("createtime1"));

        // The sleep makes the outer cost at least 20 ms. The closes arrive as cost packages that
        // fill in the two existing rows without adding any new ones.
        Thread.sleep(20);
        tracer.close(inner);
        tracer.close(outer);
        tick();
        assertEquals(2, rows(viewer).size());
        assertEquals(Arrays.asList(outer.getCost(), inner.getCost()), values(viewer, "cost"));
        assertTrue(outer.getCost() >= 20);
    }

    @Test
    void laterCostFoundByPluginRestoredFromPageCache() throws Exception {
        click(viewer, "tbnstart");
        EntityTraceSpanInfo outer = span("invoke");
        tick();
        Thread.sleep(20);
        tracer.close(outer);
        // A new plugin instance on the same view has none of the first one's fields, yet the cost
        // still finds its row, so the lookup from id to row must live with the view.
        EntityTraceViewPlugin rebuilt = new EntityTraceViewPlugin();
        rebuilt.setView(viewer);
        rebuilt.onProgress(new ProgressEvent(viewer.getControl("progressbar")));
        assertEquals(Collections.singletonList(outer.getCost()), values(viewer, "cost"));
    }

    @Test
    void pauseStopsPollingButKeepsCollecting() {
        click(viewer, "tbnstart");
        // Pause stops polling but leaves realtime on: the next span is buffered, the tick adds no
        // row, and the package stays in the buffer.
        click(viewer, "tbnpause");
        assertFalse(viewer.<ProgressBar>getControl("progressbar").isStarted());
        assertTrue(viewer.isEnabled("tbnstart") && viewer.isEnabled("tbnstop") && !viewer.isEnabled("tbnpause"));
        span("paused");
        tick();
        assertTrue(rows(viewer).isEmpty());
        assertEquals(1, MessageCacheReader.getAndRemove().size());
    }

    @Test
    void stopDrainsOnceAndSwitchesCollectionOff() {
        click(viewer, "tbnstart");
        span("before stop");
        // Stop drains the buffer once, so the pending span becomes a row, and then switches
        // collection off.
        click(viewer, "tbnstop");
        assertRunning(false);
        assertEquals(1, rows(viewer).size());
        span("after stop");
        assertTrue(MessageCacheReader.getAndRemove().isEmpty());
    }

    @Test
    void stopsByItselfAtMaxRows() {
        click(viewer, "tbnstart");
        // 10001 pairs of open and close buffer 20002 packages; a single tick keeps 10000 rows and
        // stops the viewer by itself.
        for (int i = 0; i < 10001; i++) {
            tracer.close(tracer.open("FormService", "call", Collections.emptyMap()));
        }
        tick();
        assertEquals(10000, rows(viewer).size());
        assertRunning(false);
    }

    @Test
    void clearEmptiesRowsAndIdMap() throws Exception {
        click(viewer, "tbnstart");
        EntityTraceSpanInfo cleared = span("cleared");
        tick();
        // Clear also forgets which row each id had. The later cost of the cleared span adds or
        // changes nothing, and the kept span, still open, shows a cost of 0.
        click(viewer, "tbnclear");
        assertTrue(rows(viewer).isEmpty());
        span("kept");
        Thread.sleep(20);
        tracer.close(cleared);
        tick();
        assertEquals(Collections.singletonList(2L), values(viewer, "id"));
        assertEquals(0L, rows(viewer).get(0).get("cost"));
    }

    @Test
    void expandAndCollapse() {
        click(viewer, "tbncollapse");
        assertTrue(viewer.<TreeEntryGrid>getControl("entryentity").getCollapse());
        click(viewer, "tbnexpand");
        assertFalse(viewer.<TreeEntryGrid>getControl("entryentity").getCollapse());
    }

    @Test
    void configOpensModalInRealtimeMode() {
        // Config opens modally at 1200 by 800 px, on the realtime bill.
        click(viewer, "tbnconfig");
        FormShowParameter parameter = viewer.getChildren().get(0).getFormShowParameter();
        assertEquals("bos_entitytraceconfig", parameter.getFormId());
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        assertEquals("1200px", parameter.getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals("800px", parameter.getOpenStyle().getInlineStyleCss().getHeight());
        assertEquals(true, viewer.getChildren().get(0).getModel().getDataEntity(true).get("realtime"));
    }

    @Test
    void focusWithoutSelectedRowShowsTip() {
        // With no row selected, focus only leaves a tip.
        click(viewer, "tbnfocus");
        assertEquals(Collections.singletonList("请先选择需聚焦的信息行。"), viewer.getTips());
        assertTrue(viewer.getChildren().isEmpty());
    }

    /** The rows id/pid 1/0, 2/1, 3/2, 4/3, 5/2, focused on the third. */
    private FormView focusOnThirdRow() {
        click(viewer, "tbnstart");
        // Closing d and then c leaves b open, so e becomes a child of b with pid 2.
        span("a");
        span("b");
        EntityTraceSpanInfo c = span("c");
        tracer.close(span("d"));
        tracer.close(c);
        span("e");
        tick();
        // Row indexes are zero-based, so index 2 is the row with id 3.
        viewer.selectRow("entryentity", 2);
        click(viewer, "tbnfocus");
        return viewer.getChildren().get(0);
    }

    @Test
    void focusShowsAncestorsThenDescendants() {
        FormView focus = focusOnThirdRow();
        assertEquals(ShowType.MainNewTabPage, focus.getFormShowParameter().getOpenStyle().getShowType());
        // Focus keeps the ancestors 1 and 2, the focused row itself and its descendant 4. It drops
        // 5, which hangs off 2 on another branch, and numbers the kept rows 1 to 4.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), values(focus, "id"));
        assertEquals(Arrays.asList(1, 2, 3, 4), values(focus, "seq"));
        assertEquals(Arrays.asList(1, 2, 3, 4), values(focus, "sourceseq"));
        assertEquals("|   |---FormService.c", rows(focus).get(2).get("type"));
        // The focus form opens expanded.
        assertFalse(focus.<TreeEntryGrid>getControl("entryentity").getCollapse());
    }

    @Test
    void focusAgainInFocusForm() {
        FormView focus = focusOnThirdRow();
        // The focus form has its own focus button, which gives the same tip when nothing is
        // selected.
        click(focus, "tbnfocus");
        assertEquals(Collections.singletonList("请先选择需聚焦的信息行。"), focus.getTips());
        focus.selectRow("entryentity", 0);
        click(focus, "tbncollapse");
        // Focusing on the root there replaces the rows in place with the root and all its
        // descendants, 1 to 5, and expands the grid again after the collapse.
        click(focus, "tbnfocus");
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), values(focus, "id"));
        assertFalse(focus.<TreeEntryGrid>getControl("entryentity").getCollapse());
    }

    @Test
    void closeSwitchesCollectionOff() {
        click(viewer, "tbnstart");
        // Closing the viewer switches collection off, so spans opened after it are not buffered.
        viewer.close(null);
        span("after close");
        assertTrue(MessageCacheReader.getAndRemove().isEmpty());
    }

    @Test
    void sortsPackagesByCreateTime() {
        // Packages built out of order come back sorted by create time, ascending.
        List<MessagePackage> packages = Arrays.asList(new MessagePackage(3), new MessagePackage(1),
            new MessagePackage(2));
        packages.sort(new EntityTraceViewPlugin.SortMessagePackage());
        assertEquals(Arrays.asList(1L, 2L, 3L),
            packages.stream().map(MessagePackage::getCreateTime).collect(Collectors.toList()));
    }
}
