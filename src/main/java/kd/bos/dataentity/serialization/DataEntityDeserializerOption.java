package kd.bos.dataentity.serialization;

import java.util.Set;

/**
 * How the entity serializer reads text back: whether it restores each object's state, and the
 * fields whose values are encrypted. After reading a root object, encryptFields holds the fields
 * the text says were encrypted.
 */
public class DataEntityDeserializerOption {
    private boolean includeDataEntityState;
    private Set<String> encryptFields;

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
}
