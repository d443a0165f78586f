// Stand-in for the host platform, which is not available here: one entry row to be shown.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;

public class BindingContext {

    private final DynamicObjectType entityType;

    private final DynamicObject dataEntity;

    public BindingContext(DynamicObjectType entityType, DynamicObject dataEntity, int rowIndex) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
