package kd.bos.entity.datamodel.events;

/**
 * The create-new-data event: a listener may supply the data entity itself, and may turn off the
 * business rules or the after-create event.
 */
public class BizDataEventArgs {
    private Object dataEntity;
    private boolean isExecuteRule;
    private boolean fireAfterCreateNewData;

    public BizDataEventArgs() {
    }

    /**
     * The data entity a listener supplied, or null to let the model create one.
     */
    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public boolean getIsExecuteRule() {
        return isExecuteRule;
    }

    public void setIsExecuteRule(boolean isExecuteRule) {
        this.isExecuteRule = isExecuteRule;
    }

    public boolean isFireAfterCreateNewData() {
        return fireAfterCreateNewData;
    }

    public void setFireAfterCreateNewData(boolean fireAfterCreateNewData) {
        this.fireAfterCreateNewData = fireAfterCreateNewData;
    }
}
