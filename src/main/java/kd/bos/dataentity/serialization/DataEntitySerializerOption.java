package kd.bos.dataentity.serialization;

import java.util.Set;

/**
 * What the entity serializer writes: referenced objects (complex properties), nested rows
 * (collection properties), each object's state (dirty flags, paging, ...), which fields it
 * encrypts, and the binder that decides each property. Nothing is included until set.
 */
public class DataEntitySerializerOption {
    private boolean includeComplexProperty;
    private boolean includeCollectionProperty;
    private boolean includeDataEntityState;
    private Set<String> encryptFields;
    private IDataEntityBinder dataEntityBinder = new IDataEntityBinder() {
    };

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }

    public boolean isIncludeCollectionProperty() {
        return includeCollectionProperty;
    }

    public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
        this.includeCollectionProperty = includeCollectionProperty;
    }

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }

    public Set<String> getEncryptFields() {
        return encryptFields;
    }

    public void setEncryptFields(Set<String> encryptFields) {
        this.encryptFields = encryptFields;
    }

    /**
     * The binder; by default one with only the default rules of {@link IDataEntityBinder}.
     */
    public IDataEntityBinder getDataEntityBinder() {
        return dataEntityBinder;
    }

    public void setDataEntityBinder(IDataEntityBinder dataEntityBinder) {
        this.dataEntityBinder = dataEntityBinder;
    }
}
