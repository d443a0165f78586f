// Stand-in for the host platform, which is not available here: the data model of an open form.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

class FormModel implements IDataModel {

    private DynamicObject dataEntity;

    private final Map<String, Integer> currentRows = new HashMap<>();

    FormModel(DynamicObjectType type) {
        dataEntity = new DynamicObject(type);
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    private DynamicObjectCollection rows(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return rows(entryKey).get(rowIndex);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] rowIndexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            rowIndexes[i] = rows.size();
            row.set("seq", rows.size() + 1);
            rows.add(row);
        }
        return rowIndexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return holder(key, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        holder(key, rowIndex).set(key, value);
    }

    /** The row of the entry that holds the field, or the form's own data for a header field. */
    private DynamicObject holder(String key, int rowIndex) {
        for (Map.Entry<String, DynamicObjectType> entry : dataEntity.getDataEntityType().getEntries().entrySet()) {
            if (entry.getValue().getProperties().contains(key)) {
                return rows(entry.getKey()).get(rowIndex);
            }
        }
        return dataEntity;
    }

    /**
     * In the platform, beginInit opens a setup phase in which values set on the model fire no
     * change events. This stub does nothing here, and its setValue never fires change events at
     * any time.
     */
    @Override
    public void beginInit() {
    }

    /**
     * In the platform, endInit ends the setup phase that beginInit opened. This stub does nothing
     * here.
     */
    @Override
    public void endInit() {
    }
}
