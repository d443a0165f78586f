/*
 * One batch of trace output, stamped with its creation time in milliseconds: messages that become
 * rows of the viewer, and costs that fill in the cost of rows shown before.
 */
package kd.bos.entity.trace.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟踪消息包
 */
public class MessagePackage {

    /**
     * The time in milliseconds at which the collector built the package; the viewer's comparator
     * sorts drained packages by it in ascending order.
     */
    private final long createTime;

    /**
     * This is the live list, so writers fill it after construction, and the collector adds one
     * message per package.
     */
    private final List<Message> messages = new ArrayList<>();

    /**
     * Each cost carries the id of a message that was sent in an earlier package.
     */
    private final List<Cost> costs = new ArrayList<>();

    public MessagePackage(long createTime) {
        this.createTime = createTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public List<Cost> getCosts() {
        return costs;
    }

    /**
     * 跟踪消息：id, 父id, 时间(ms), 耗时(ms), 层级, 类型, 方法, 消息, 跟踪级别
     */
    public static class Message {

        /**
         * The span id, or for a written text a negative id counted down from -1.
         */
        private final long id;

        /**
         * The id of the parent span, or 0 for a root span; a text's parent is the span it was
         * written under.
         */
        private final long pid;

        private final long tm;

        /**
         * The collector always writes 0 here, and the real cost arrives later as a Cost.
         */
        private final long ct;

        /**
         * The depth, with the root at 1; a text sits one level below its span, so a text under a
         * root span has level 2.
         */
        private final int lv;

        private final String ty;

        private final String mt;

        private final String msg;

        /**
         * The name of the info level for a text, or null for a span message.
         */
        private final String tc;

        public Message(long id, long pid, long tm, long ct, int lv, String ty, String mt, String msg, String tc) {
            this.id = id;
            this.pid = pid;
            this.tm = tm;
            this.ct = ct;
            this.lv = lv;
            this.ty = ty;
            this.mt = mt;
            this.msg = msg;
            this.tc = tc;
        }

        public long getId() {
            return id;
        }

        public long getPid() {
            return pid;
        }

        public long getTm() {
            return tm;
        }

        public long getCt() {
            return ct;
        }

        public int getLv() {
            return lv;
        }

        public String getTy() {
            return ty;
        }

        public String getMt() {
            return mt;
        }

        public String getMsg() {
            return msg;
        }

        public String getTc() {
            return tc;
        }
    }

    /**
     * 耗时：消息id, 耗时(ms)
     */
    public static class Cost {

        /**
         * The id of the span whose message row receives this cost.
         */
        private final long id;

        private final long ct;

        public Cost(long id, long ct) {
            this.id = id;
            this.ct = ct;
        }

        public long getId() {
            return id;
        }

        public long getCt() {
            return ct;
        }
    }

}
