package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * A reference field is about to be set from a number or an id: a listener may add filters to the
 * lookup, or give a search key and values that the referenced record may match instead.
 */
public class BeforeSetItemValueEventArgs {
    private final IDataEntityProperty property;
    private final DynamicObject dataEntity;
    private final Object value;
    private final List<QFilter> qFilters = new ArrayList<>();
    private String searchKey;
    private String[] searchArgs;

    public BeforeSetItemValueEventArgs(IDataEntityProperty property, DynamicObject dataEntity, Object value) {
        this.property = property;
        this.dataEntity = dataEntity;
        this.value = value;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The number or the id given.
     */
    public Object getValue() {
        return value;
    }

    /**
     * The filters added to the lookup; listeners add theirs to this list.
     */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String[] getSearchArgs() {
        return searchArgs;
    }

    public void setSearchArgs(String[] searchArgs) {
        this.searchArgs = searchArgs;
    }
}
