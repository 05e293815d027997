package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.TableLayout;
import kd.bos.orm.query.QFilter;

/**
 * Reads persisted business data (basedata, bills) through the ORM, as objects of the entity's type
 * in the metadata cache that hold the fields read (always the primary key), by primary key.
 */
public class BusinessDataReader {
    private BusinessDataReader() {
    }

    /**
     * The selected fields (names of header fields, separated by commas) of the entity's objects
     * that pass all filters, by primary key.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectFields,
            QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<IDataEntityProperty> properties = new ArrayList<>();
        properties.add(type.getPrimaryKey());
        List<String> names = new ArrayList<>();
        names.add(type.getPrimaryKey().getName());
        for (String name : selectFields == null ? new String[0] : selectFields.split(",")) {
            IDataEntityProperty property = type.getProperties().get(name.trim());
            if (property == null) {
                throw new KDException("Field " + name.trim() + " not found in " + entityNumber);
            }
            if (!properties.contains(property)) {
                properties.add(property);
                names.add(property.getName());
            }
        }
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        try (DataSet rows = ORM.create().queryDataSet(BusinessDataReader.class.getName(), entityNumber,
                String.join(",", names), filters, null, -1)) {
            while (rows.hasNext()) {
                Row row = rows.next();
                DynamicObject object = new DynamicObject(type);
                object.beginInit();
                for (int i = 0; i < properties.size(); i++) {
                    IDataEntityProperty property = properties.get(i);
                    property.setValueFast(object, TableLayout.convert(row.get(i), property.getPropertyType()));
                }
                object.endInit();
                object.getDataEntityState().setFromDatabase(true);
                objects.put(object.getPkValue(), object);
            }
        }
        return objects;
    }

    /**
     * The objects of the type with the given primary keys, with the fields of the type, by
     * primary key.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, RefEntityType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            names.add(property.getName());
        }
        return loadFromCache(type.getName(), String.join(",", names),
                new QFilter[] { new QFilter(type.getPrimaryKey().getName(), "in", pks) });
    }
}
