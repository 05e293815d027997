package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data entity: a main entity, an entry or a sub-entry.
 */
public interface IDataEntityType {
    String getName();

    String getAlias();

    String getExtendName();

    IDataEntityType getParent();

    IDataEntityProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();
}
