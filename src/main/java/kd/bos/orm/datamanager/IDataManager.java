package kd.bos.orm.datamanager;

/**
 * Loads the persisted objects of one entity type, optionally one page of them.
 */
public interface IDataManager {
    void setStartRowIndex(int startRowIndex);

    void setPageSize(int pageSize);

    /**
     * The objects with the given primary keys.
     */
    Object[] read(Object[] pks);
}
