// Stand-in for the host platform, which is not available here: the data service, kept in memory; it stores and returns copies.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;

public class DataServiceHelper {

    private static final Map<Long, DynamicObject> STORE = new LinkedHashMap<>();

    private static long nextId = 1;

    public static DynamicObject newObject(String formId) {
        return new DynamicObject(FormView.typeOf(formId));
    }

    /** Saves a bill object, giving it an id when it has none and replacing the stored one. */
    public static synchronized void save(DynamicObject obj) {
        if (obj.getLong("id") == 0) {
            obj.set("id", nextId++);
        }
        STORE.put(obj.getLong("id"), copy(obj));
    }

    /** The stored objects of the form whose field holds the value. */
    public static synchronized DynamicObject[] load(String formId, String field, Object value) {
        return STORE.values().stream()
            .filter(o -> o.getDataEntityType().getName().equals(formId) && Objects.equals(o.get(field), value))
            .map(DataServiceHelper::copy).toArray(DynamicObject[]::new);
    }

    private static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
            } else {
                copy.set(name, value);
            }
        });
        return copy;
    }
}
