/*
 * Tests the error and service listeners together with the realtime collector: a tracer opens and
 * closes spans, the collector buffers one package per call, and each test drains the buffer
 * through the reader to check what was kept. The realtime flag and the buffer are static, so they
 * outlive a single test. For that reason setup drains any leftovers and switches realtime on, and
 * teardown switches it off and clears the request context.
 */
package kd.bos.entity.trace.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTraceWriter.InfoLevel;
import kd.bos.dataentity.trace.WriterManager;
import kd.bos.entity.trace.cache.ConfigCacheWriter;
import kd.bos.entity.trace.cache.MessageCacheReader;
import kd.bos.entity.trace.cache.MessageCacheWriter;
import kd.bos.entity.trace.cache.MessagePackage;
import standin.Tracer;

class EntityTraceListenerTest {

    private static final String LS = System.lineSeparator();

    private final WriterManager writerManager = new WriterManager();

    private final Tracer tracer = new Tracer(writerManager, new KDErrorListener(), new FormServiceListener());

    @BeforeEach
    void collect() {
        // JUnit makes a new instance for each test by default, so this fresh manager gets exactly
        // one collector each time.
        writerManager.addWriter(new MessageCacheWriter());
        MessageCacheReader.getAndRemove();
        ConfigCacheWriter.setRealtime(true);
    }

    @AfterEach
    void reset() {
        ConfigCacheWriter.setRealtime(false);
        request(null, null);
    }

    private static void request(String queryString, String clientUrl) {
        RequestContext.get().setQueryString(queryString);
        RequestContext.get().setClientUrl(clientUrl);
    }

    /**
     * Flattens every drained package into its messages and drops the costs.
     */
    private static List<MessagePackage.Message> messages() {
        return MessageCacheReader.getAndRemove().stream().flatMap(mp -> mp.getMessages().stream())
            .collect(Collectors.toList());
    }

    /**
     * A span opened while another is open becomes its child, and the tracer numbers spans from 1.
     */
    private EntityTraceSpanInfo span(String name, String tag) {
        return tracer.open("FormService", name, Collections.singletonMap("tag", tag));
    }

    @Test
    void formServiceListenerSkipsTheViewersOwnRequests() {
        // The query string names the viewer's form, so every span of this request is skipped.
        request("formId=bos_entitytraceview", "/ierp/index.html");
        EntityTraceSpanInfo outer = span("getData", "v");
        // These inner spans close while the skip is still set, so their costs are dropped as well.
        tracer.close(span("inner", "v"));
        tracer.close(span("inner", "v"));
        tracer.close(outer);
        List<MessagePackage> packages = MessageCacheReader.getAndRemove();
        assertTrue(packages.stream().allMatch(mp -> mp.getMessages().isEmpty()));
        // Only the span that set the skip flag clears it, when it closes, so its cost alone passes.
        assertEquals(Collections.singletonList(outer.getId()), packages.stream()
            .flatMap(mp -> mp.getCosts().stream()).map(MessagePackage.Cost::getId).collect(Collectors.toList()));
        // With another form and an unrelated url, the single span is collected.
        request("formId=bos_user", "/ierp/bos_user/");
        tracer.close(span("other", "u"));
        assertEquals(1, messages().size());
        // The url path alone names the viewer, and that is enough to skip even though the form id
        // differs.
        request("formId=bos_user", "/ierp/bos_entitytraceview/");
        tracer.close(span("byUrl", "v"));
        assertTrue(messages().isEmpty());
    }

    @Test
    void collectorBuffersSpansTextsAndCostsWhileRealtime() {
        EntityTraceSpanInfo outer = span("invoke", "a");
        EntityTraceSpanInfo inner = span("load", null);
        writerManager.write(inner, "hello", InfoLevel.IMPORTANT);
        tracer.close(inner);
        List<MessagePackage> packages = MessageCacheReader.getAndRemove();
        // There is one package per writer call: the create of outer, the create of inner, the
        // text, then the close of inner.
        assertEquals(4, packages.size());
        MessagePackage.Message root = packages.get(0).getMessages().get(0);
        MessagePackage.Message child = packages.get(1).getMessages().get(0);
        MessagePackage.Message text = packages.get(2).getMessages().get(0);
        assertEquals(Arrays.asList(1L, 0L, 1, "FormService", "invoke", "tag: a", outer.getStartTime()),
            Arrays.asList(root.getId(), root.getPid(), root.getLv(), root.getTy(), root.getMt(), root.getMsg(), root.getTm()));
        // A null tag value is shown as empty text, which gives "tag: ".
        assertEquals(Arrays.asList(2L, 1L, 2, "tag: "), Arrays.asList(child.getId(), child.getPid(), child.getLv(), child.getMsg()));
        assertTrue(text.getId() < 0);
        // The inner span is at level 2, so its text is one level below at 3, and the text carries
        // the name of its info level.
        assertEquals(Arrays.asList(2L, 3, "load", "hello", "IMPORTANT"),
            Arrays.asList(text.getPid(), text.getLv(), text.getMt(), text.getMsg(), text.getTc()));
        assertEquals(2L, packages.get(3).getCosts().get(0).getId());

        // With realtime off, neither the close nor the write is buffered.
        ConfigCacheWriter.setRealtime(false);
        tracer.close(outer);
        writerManager.write(outer, "off", InfoLevel.IMPORTANT);
        assertTrue(MessageCacheReader.getAndRemove().isEmpty());
    }

    @Test
    void errorWritesTheExceptionsCallChainOnce() {
        EntityTraceSpanInfo outer = span("invoke", "save");
        EntityTraceSpanInfo inner = span("saveData", "B1");
        IllegalStateException e = new IllegalStateException("duplicated");
        tracer.throwException(inner, "save failed", e);
        tracer.close(inner);
        tracer.error(outer, "save failed", e);
        // A second error for the same exception adds nothing, so exactly one text comes out.
        tracer.error(outer, "save failed", e);
        List<MessagePackage.Message> texts = messages().stream().filter(m -> m.getId() < 0).collect(Collectors.toList());
        assertEquals(1, texts.size());
        assertEquals(outer.getId(), texts.get(0).getPid());
        // The text is a header line, the message and the exception, then one "at type.name()" line
        // for each span from where the exception was thrown up to the outer span, each followed by
        // its tags with quoted values.
        assertEquals("实体运行监控框架，监听到异常事件，异常上下文信息：" + LS + "save failed" + LS
            + "java.lang.IllegalStateException: duplicated" + LS + "at FormService.saveData()" + LS + "    tag: \"B1\" "
            + LS + "at FormService.invoke()" + LS + "    tag: \"save\" ", texts.get(0).getMsg());
    }

    @Test
    void ignoredExceptionIsNotWritten() {
        EntityTraceSpanInfo outer = span("invoke", "save");
        EntityTraceSpanInfo inner = span("saveData", "B1");
        tracer.throwException(inner, "save failed", new IllegalStateException());
        tracer.ignoreException(inner);
        tracer.close(inner);
        // After ignoreException the inner span is dropped from the chain, so the text starts at
        // the outer span even with no message and no exception.
        tracer.error(outer, null, null);
        String text = messages().stream().filter(m -> m.getId() < 0).findFirst().get().getMsg();
        assertFalse(text.contains("saveData"));
        assertTrue(text.endsWith("at FormService.invoke()" + LS + "    tag: \"save\" "));
    }

    @Test
    void loopInParentLinksIsPrintedOnce() {
        EntityTraceSpanInfo[] spans = new EntityTraceSpanInfo[2];
        for (int i = 0; i < 2; i++) {
            // Index 1 - i links span 0 to span 1 and span 1 back to span 0, which makes a loop of
            // two.
            int parent = 1 - i;
            spans[i] = new EntityTraceSpanInfo(i + 1, "FormService", "s" + i, null, Collections.emptyMap()) {
                @Override
                public EntityTraceSpanInfo getParent() {
                    return spans[parent];
                }
            };
        }
        StringBuilder text = new StringBuilder();
        KDErrorListener listener = new KDErrorListener();
        // This writer manager only gathers the written text.
        listener.setWriterManager(new WriterManager() {
            @Override
            public void write(EntityTraceSpanInfo span, String info, InfoLevel level) {
                text.append(info);
            }
        });
        listener.error(spans[0], "loop", null);
        // Counting the pieces after each "at FormService" shows that each of the two spans is
        // printed once, so the walk up the parents stops at the loop.
        assertEquals(2, text.toString().split("at FormService").length - 1);
    }
}
