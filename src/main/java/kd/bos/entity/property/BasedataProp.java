package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * A field referring to a base-data record: its value is the record, a DynamicObject of its complex
 * type, and the companion field "<name>_id" holds the record's primary key.
 */
public class BasedataProp extends FieldProp implements IComplexProperty, IBasedataField {
    private static final ValueComparator VALUE_COMPARATOR = new ValueComparator();
    private String baseEntityId;
    private IDataEntityType complexType;
    private String orgProp;
    private String flexPropertyKey;
    private boolean showUsed;

    public BasedataProp() {
    }

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
        this.baseEntityId = complexType.getName();
    }

    /**
     * Writes the record and its primary key into the companion id field.
     */
    @Override
    public void setFieldValue(IDataModel model, DynamicObject dataEntity, Object value) {
        IDataEntityProperty refIdProp = dataEntity.getDataEntityType().getProperties().get(getName() + "_id");
        if (value instanceof DynamicObject || value == null) {
            setValueFast(dataEntity, value);
            if (refIdProp != null) {
                refIdProp.setValueFast(dataEntity, value == null ? null : ((DynamicObject) value).getPkValue());
            }
        } else if (refIdProp != null) {
            refIdProp.setValueFast(dataEntity, value);
        }
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public IDataEntityType getComplexType() {
        return complexType;
    }

    /**
     * The type of the record this row refers to.
     */
    public IDataEntityType getComplexType(DynamicObject dataEntity) {
        return getComplexType();
    }

    public void setComplexType(IDataEntityType complexType) {
        this.complexType = complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return (DynamicObjectType) getComplexType();
    }

    public ValueComparator getValueComparator() {
        return VALUE_COMPARATOR;
    }

    /**
     * The field of the organization whose data rules apply to the selection.
     */
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public String getFlexPropertyKey() {
        return flexPropertyKey;
    }

    public void setFlexPropertyKey(String flexPropertyKey) {
        this.flexPropertyKey = flexPropertyKey;
    }

    /**
     * True when only enabled records may be chosen.
     */
    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }
}
