package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A field referring to a bill of the entity named by its bill entity id: its value is the bill.
 */
public class RefBillProp extends FieldProp implements IComplexProperty {
    private String billEntityId;
    private IDataEntityType complexType;

    public RefBillProp() {
    }

    public RefBillProp(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
        this.billEntityId = complexType.getName();
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public IDataEntityType getComplexType() {
        return complexType;
    }

    /**
     * The type of the bill this row refers to.
     */
    public IDataEntityType getComplexType(DynamicObject dataEntity) {
        return complexType;
    }

    public void setComplexType(IDataEntityType complexType) {
        this.complexType = complexType;
    }
}
