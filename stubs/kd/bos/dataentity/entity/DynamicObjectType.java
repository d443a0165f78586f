// Stand-in for the host platform, which is not available here: a form's or an entry's field names and its entries.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

    private final String name;

    private final List<String> properties;

    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, List<String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public List<String> getProperties() {
        return properties;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }
}
