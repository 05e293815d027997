package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property with the sequence number that orders it when default values are applied.
 */
public class PropertySeqItem {
    private final IDataEntityProperty property;
    private final int seq;

    public PropertySeqItem(IDataEntityProperty property, int seq) {
        this.property = property;
        this.seq = seq;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getSeq() {
        return seq;
    }
}
