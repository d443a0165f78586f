// Stand-in for the host platform, which is not available here: one traced call, opened and closed by the host's tracer.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpanInfo {

    private final long id;

    private final String type;

    private final String name;

    private final EntityTraceSpanInfo parent;

    private final Map<String, String> tags;

    private final Map<String, Object> localeTags = new LinkedHashMap<>();

    private final long startTime = System.currentTimeMillis();

    private long cost;

    public EntityTraceSpanInfo(long id, String type, String name, EntityTraceSpanInfo parent, Map<String, String> tags) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.parent = parent;
        this.tags = new LinkedHashMap<>(tags);
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public EntityTraceSpanInfo getParent() {
        return parent;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, Object> getLocaleTags() {
        return localeTags;
    }

    public long getStartTime() {
        return startTime;
    }

    /** Milliseconds from the span's start to its close. */
    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }
}
