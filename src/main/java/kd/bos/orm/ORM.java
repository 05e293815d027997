package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Reads and writes the persisted data of entities by entity name.
 */
public interface ORM {

    /**
     * The ORM over the tables the entity metadata names ({@link TableLayout}).
     */
    static ORM create() {
        return new ORMImpl();
    }

    /**
     * The selected fields ("entry.id as f0, entry.seq, ...") of the entity's rows that pass all
     * filters, in orderBy order, at most top rows. algoKey names the query for tracing.
     */
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top);

    /**
     * The number of the entity's objects that pass all filters.
     */
    int count(String algoKey, String entityName, QFilter[] filters);

    /**
     * Stores the objects, inserting new ones and updating loaded ones.
     */
    void save(DynamicObject[] dataEntities);
}
