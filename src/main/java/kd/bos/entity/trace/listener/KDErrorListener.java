/*
 * Collects the chain of FormService spans that an exception passes through and writes it once as a
 * readable call stack. throwException and error record the innermost failing span together with
 * all of its ancestors, and close later refreshes the tags of any span still in that chain. error
 * also prints the chain through the writer manager, and ignoreException drops it. The listener
 * keeps one chain at a time, so its state is shared across every callback it receives.
 */
package kd.bos.entity.trace.listener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTraceWriter;
import kd.bos.dataentity.trace.ListenSchemeParam;
import kd.bos.dataentity.trace.WriterManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.trace.tagval.TagValue;

/**
 * 监听异常信息
 * 
 *
 */
public class KDErrorListener implements EntityTraceListener {

    private static final Set<String>    TYPES;

    private static final String         SPAN_TYPE_FORMSERVICE       = "FormService";

    /**
     * Caps how many ancestor levels are copied, walked by find, or printed, which also bounds the
     * work if a parent link loops back.
     */
    private static final int            MAX_SPAN_LEVEL              = 50;

    /**
     * Limit passed to TagValue.convToString for locale tag values only; plain tags are converted
     * without a limit.
     */
    private static final int            MAX_TAG_LENGTH              = 5000;
    
    private static final String		BOS_ENTITY_TRACE = "bos-entity-trace";

    /**
     * Must be set before error is called, because printErrorSpan writes through it with no null
     * check.
     */
    private WriterManager               writerManager;

    /**
     * Innermost span of the current error chain, linked upward through parent nodes; null when no
     * error is pending.
     */
    private SpanNode                    errorSpanNode;

    static {
        TYPES = new HashSet<String>(1);
        TYPES.add(SPAN_TYPE_FORMSERVICE);
    }

    public KDErrorListener() {
    }

    @Override
    public void setWriterManager(WriterManager writerManager) {
        this.writerManager = writerManager;
    }

    @Override
    public void setConfig(EntityTraceConfig config) {
        // ignore
    }

    @Override
    public void setParam(ListenSchemeParam param) {
        // ignore
    }

    @Override
    public Set<String> getListenTypes() {
        return TYPES;
    }

    @Override
    public void event(EntityTraceSpanInfo span, String event) {
        // ignore
    }

    @Override
    public void throwException(EntityTraceSpanInfo span, String msg, Throwable e) {
        addErrorSpan(span, msg, e);
    }

    @Override
    public void ignoreException(EntityTraceSpanInfo span) {
        // Dropping the chain means the next exception starts a fresh chain, and a later error will
        // not print the ignored one.
        this.errorSpanNode = null;
    }

    @Override
    public void error(EntityTraceSpanInfo span, String msg, Throwable e) {
        // The chain is recorded before printing so that an error raised without a prior
        // throwException still has a node to print.
        addErrorSpan(span, msg, e);
        printErrorSpan(span);
    }

    @Override
    public void close(EntityTraceSpanInfo span) {
        if (errorSpanNode == null) {
            return;
        }
        // The closing span may be an ancestor of the failure, so its final tags replace the ones
        // captured when the chain was built.
        SpanNode parentNode = errorSpanNode.find(span.getId());
        if (parentNode != null) {
            parentNode.setTags(span.getTags());
            parentNode.setLocaleTags(span.getLocaleTags());
        }
    }

    /**
     * When the exception propagates from child C to parent B, find(B) hits the existing chain, so
     * only B's tags are refreshed and the original message and exception are kept. A span that is
     * not in the chain is treated as a new failure and replaces the chain, which also resets the
     * printed flag.
     */
    private void addErrorSpan(EntityTraceSpanInfo span, String msg, Throwable e) {
        if (this.errorSpanNode == null) {
            createErrorSpan(span, msg, e);
        } else {
            SpanNode parentNode = errorSpanNode.find(span.getId());
            if (parentNode != null) {
                parentNode.setTags(span.getTags());
                parentNode.setLocaleTags(span.getLocaleTags());
            } else {
                createErrorSpan(span, msg, e);
            }
        }
    }

    private void createErrorSpan(EntityTraceSpanInfo span, String msg, Throwable e) {
        this.errorSpanNode = SpanNode.create(span);
        this.errorSpanNode.setErrMsg(msg);
        this.errorSpanNode.setException(e);
    }

    /**
     * Prints each chain at most once: after the first write the print flag is set, so repeated
     * error calls for the same chain do nothing.
     */
    private void printErrorSpan(EntityTraceSpanInfo span) {
        if (this.errorSpanNode == null || this.errorSpanNode.isPrint()) {
            return;
        }
        StringBuilder sBuilder = new StringBuilder();
        // The header is a localized resource string; the optional message and the exception class
        // name with its message follow on separate lines.
        sBuilder.append(ResManager.loadKDString("实体运行监控框架，监听到异常事件，异常上下文信息：", "KDErrorListener_0", BOS_ENTITY_TRACE));
        String errMsg = this.errorSpanNode.getErrMsg();
        if (StringUtils.isNotBlank(errMsg)) {
            sBuilder.append(System.lineSeparator()).append(errMsg);
        }
        Throwable e = this.errorSpanNode.getException();
        if (e != null) {
            sBuilder.append(System.lineSeparator()).append(e.getClass().getName());
            if (StringUtils.isNotBlank(e.getMessage())) {
                sBuilder.append(": ").append(e.getMessage());
            }
        }
        SpanNode spanNode = this.errorSpanNode;
        int callLevel = 0;
        // Walks from the failing span up toward the root, so the output reads like a stack trace
        // with the innermost call first, stopping after 50 levels.
        while (spanNode != null && callLevel < MAX_SPAN_LEVEL) {
            joinSpanInfo(spanNode, sBuilder);
            spanNode = spanNode.getParent();
            callLevel += 1;
        }

        this.writerManager.write(span, sBuilder.toString(), EntityTraceWriter.InfoLevel.IMPORTANT);
        this.errorSpanNode.setPrint(true);
    }

    /**
     * Each span becomes an "at Type.Name()" line followed by one indented key: "value" line per
     * tag, plain tags first, then locale tags.
     */
    private void joinSpanInfo(SpanNode span, StringBuilder sBuilder) {
        sBuilder.append(System.lineSeparator()).append("at ");
        sBuilder.append(span.getType()).append(".").append(span.getName()).append("()");
        for (Map.Entry<String, String> entry : span.getTags().entrySet()) {
            sBuilder.append(System.lineSeparator()).append("    ");
            sBuilder.append(entry.getKey()).append(": \"");
            sBuilder.append(TagValue.convToString(entry.getValue()));
            sBuilder.append("\" ");
        }
        for (Map.Entry<String, Object> entry : span.getLocaleTags().entrySet()) {
            sBuilder.append(System.lineSeparator()).append("    ");
            sBuilder.append(entry.getKey()).append(": \"");
            sBuilder.append(TagValue.convToString(entry.getValue(), MAX_TAG_LENGTH));
            sBuilder.append("\" ");
        }
    }

    /**
     * Snapshot of one span in the error chain. It holds the tag maps it is given without copying
     * them, and it links to its parent's node so the chain can be walked upward.
     */
    public static class SpanNode {

        private SpanNode                    parent;

        private long                        spanId;

        private String                      type;

        private String                      name;

        private Map<String, String>         tags;

        private Map<String, Object>         localeTags;

        private String                      errMsg;

        private Throwable                   exception;

        private boolean                     print;

        /**
         * Copies the span and up to 50 ancestors into a linked node chain and returns the bottom
         * node. For a span with id 3 whose parents are 2 and 1, it builds 3 -> 2 -> 1 and stops
         * when getParent returns null.
         */
        public static SpanNode create(EntityTraceSpanInfo span) {
            SpanNode spanNode = new SpanNode(span.getId(), span.getType(), span.getName(), span.getTags(),
                span.getLocaleTags());
            Set<Long> spanIds = new HashSet<Long>(16);
            spanIds.add(span.getId());
            EntityTraceSpanInfo parentSpan = span.getParent();
            SpanNode parentNode = spanNode;
            for (int level = 0; level < MAX_SPAN_LEVEL; level++) {

                if (parentSpan == null) {
                    break;
                }
                // A parent id already seen means the parent links loop, so the copy stops there
                // instead of repeating nodes until the level cap.
                if (!spanIds.add(parentSpan.getId())) {
                    break;
                }
                SpanNode tempNode = new SpanNode(parentSpan.getId(), parentSpan.getType(), parentSpan.getName(),
                    parentSpan.getTags(), parentSpan.getLocaleTags());
                parentNode.setParent(tempNode);
                parentSpan = parentSpan.getParent();
                parentNode = tempNode;
            }
            return spanNode;
        }

        public SpanNode(long spanId, String type, String name, Map<String, String> tags,
            Map<String, Object> localeTags) {
            this.spanId = spanId;
            this.type = type;
            this.name = name;
            this.tags = tags;
            this.localeTags = localeTags;
        }

        public SpanNode getParent() {
            return parent;
        }

        public void setParent(SpanNode parent) {
            this.parent = parent;
        }

        public long getSpanId() {
            return spanId;
        }

        public void setSpanId(long spanId) {
            this.spanId = spanId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Map<String, String> getTags() {
            return tags;
        }

        public void setTags(Map<String, String> tags) {
            this.tags = tags;
        }

        public Map<String, Object> getLocaleTags() {
            return localeTags;
        }

        public void setLocaleTags(Map<String, Object> localeTags) {
            this.localeTags = localeTags;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public Throwable getException() {
            return exception;
        }

        public void setException(Throwable exception) {
            this.exception = exception;
        }

        public boolean isPrint() {
            return print;
        }

        public void setPrint(boolean print) {
            this.print = print;
        }

        /**
         * Searches this node and its ancestors, up to 50 levels, for the given span id; returns
         * null when the id is not on the chain above this node.
         */
        public SpanNode find(long spanId) {
            int level = 0;
            SpanNode parent = this;
            while (level < MAX_SPAN_LEVEL && parent != null) {
                if (Long.compare(parent.spanId, spanId) == 0) {
                    return parent;
                }
                parent = parent.parent;
                level += 1;
            }
            return null;
        }
    }
}
