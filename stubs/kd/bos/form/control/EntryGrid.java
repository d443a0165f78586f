// Stand-in for the host platform, which is not available here: the grid of an entry.
package kd.bos.form.control;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.BindingContext;

public class EntryGrid extends Control {

    /** The row's values in the order of the entry's fields. */
    public List<Object> getRowBindValue(BindingContext context) {
        return context.getEntityType().getProperties().stream()
            .map(context.getDataEntity()::get).collect(Collectors.toList());
    }
}
