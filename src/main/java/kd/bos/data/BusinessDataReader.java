package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.RefEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Reads persisted business data (basedata, bills) through the business-data cache.
 */
public class BusinessDataReader {
    private BusinessDataReader() {
    }

    /**
     * The selected fields of the entity's objects that pass all filters, by primary key.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectFields,
            QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataReader.loadFromCache: no business data reader yet");
    }

    /**
     * The objects of the type with the given primary keys, by primary key.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, RefEntityType type) {
        throw new UnsupportedOperationException("BusinessDataReader.loadFromCache: no business data reader yet");
    }
}
