package kd.bos.entity;

/**
 * The root type of a base-data record: its number field, the field searched by number, its
 * master-id field and how the master id is held, and its flex field.
 */
public class BasedataEntityType extends MainEntityType {
    private String numberProperty;
    private String searchNumberKey;
    private String masteridPropName;
    private int masteridType;
    private String flexProperty;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    /**
     * The field searched by number: the number field unless another is set.
     */
    public String getSearchNumberKey() {
        return searchNumberKey == null ? numberProperty : searchNumberKey;
    }

    public void setSearchNumberKey(String searchNumberKey) {
        this.searchNumberKey = searchNumberKey;
    }

    public String getMasteridPropName() {
        return masteridPropName;
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }

    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }

    public String getFlexProperty() {
        return flexProperty;
    }

    public void setFlexProperty(String flexProperty) {
        this.flexProperty = flexProperty;
    }
}
