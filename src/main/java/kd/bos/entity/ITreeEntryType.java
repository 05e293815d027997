package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The row type of a tree entry: a row's "pid" holds the primary key of its parent row.
 */
public interface ITreeEntryType {
    IDataEntityProperty getPrimaryKey();

    IDataEntityProperty getPidProperty();
}
