// Stand-in for the host platform, which is not available here: passes each call on to every registered writer.
package kd.bos.dataentity.trace;

import java.util.ArrayList;
import java.util.List;

public class WriterManager implements EntityTraceWriter {

    private final List<EntityTraceWriter> writers = new ArrayList<>();

    public void addWriter(EntityTraceWriter writer) {
        writers.add(writer);
    }

    @Override
    public void create(EntityTraceSpanInfo span) {
        writers.forEach(writer -> writer.create(span));
    }

    @Override
    public void write(EntityTraceSpanInfo span, String info, InfoLevel level) {
        writers.forEach(writer -> writer.write(span, info, level));
    }

    @Override
    public void close(EntityTraceSpanInfo span) {
        writers.forEach(writer -> writer.close(span));
    }
}
