package kd.bos.entity;

/**
 * The root type of a bill: the names of its bill-number and bill-type fields.
 */
public class BillEntityType extends MainEntityType {
    private String billNo;
    private String billType;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
