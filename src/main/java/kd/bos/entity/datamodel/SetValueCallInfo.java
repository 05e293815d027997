package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One cell being written: a row object and one of its properties. Two are equal when they name
 * the same row object (by identity) and the same property.
 */
public class SetValueCallInfo {
    private final DynamicObject dataEntity;
    private final DynamicProperty prop;

    public SetValueCallInfo(DynamicObject dataEntity, DynamicProperty prop) {
        this.dataEntity = dataEntity;
        this.prop = prop;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SetValueCallInfo)) {
            return false;
        }
        SetValueCallInfo other = (SetValueCallInfo) obj;
        return dataEntity == other.dataEntity && prop == other.prop;
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(dataEntity) + System.identityHashCode(prop);
    }
}
