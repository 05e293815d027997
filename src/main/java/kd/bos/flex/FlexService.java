package kd.bos.flex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Reads and stores flex-field values. A base-data record names the flex properties it uses in its
 * flex property field, as their ids separated by commas. A flex value is a combination of item
 * values, stored once per flex type in the table t_bos_flexvalue as the JSON of the values by flex
 * field (a base-data item by its record's key), which is the "value" of a loaded flex value.
 */
public class FlexService {
    private static final DBRoute ROUTE = new DBRoute("sys");
    private static volatile boolean tableReady;

    private FlexService() {
    }

    /**
     * The ids of the flex items that one basedata record uses; none when the record is not found.
     */
    public static List<Long> getBaseUseFlexProperties(String baseEntityNumber, Object basePk,
            String flexPropertyKey) {
        String pkName = EntityMetadataCache.getDataEntityType(baseEntityNumber).getPrimaryKey().getName();
        Map<Object, DynamicObject> records = BusinessDataReader.loadFromCache(baseEntityNumber, flexPropertyKey,
                new QFilter[] { new QFilter(pkName, "=", basePk) });
        List<Long> ids = new ArrayList<>();
        for (DynamicObject record : records.values()) {
            String used = record.getString(flexPropertyKey);
            if (StringUtils.isNotBlank(used)) {
                for (String id : used.split(",")) {
                    ids.add(Long.parseLong(id.trim()));
                }
            }
        }
        return ids;
    }

    /**
     * Stores the flex value and returns its id: the id it was stored under before, if the same
     * combination was; 0 when it holds no item value.
     */
    public static long save(FlexEntityType type, DynamicObject flexValue) {
        Map<String, Object> values = new TreeMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = flexValue.get(property);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                values.put(property.getName().substring(property.getName().indexOf("__") + 2), value);
            }
        }
        if (values.isEmpty()) {
            return 0L;
        }
        ensureTable();
        String json = SerializationUtils.toJsonString(values);
        SqlParameter[] key = { new SqlParameter("ftype", Types.VARCHAR, type.getName()),
                new SqlParameter("fvalue", Types.VARCHAR, json) };
        Long id = DB.query(ROUTE, "SELECT fid FROM t_bos_flexvalue WHERE ftype = ? AND fvalue = ?", key,
                rs -> rs.next() ? rs.getLong(1) : null);
        if (id == null) {
            id = DB.genGlobalLongId();
            DB.execute(ROUTE, "INSERT INTO t_bos_flexvalue (fid, ftype, fvalue) VALUES (?, ?, ?)",
                    new SqlParameter[] { new SqlParameter("fid", Types.BIGINT, id), key[0], key[1] });
        }
        return id;
    }

    private static void ensureTable() {
        if (!tableReady) {
            DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_bos_flexvalue (fid BIGINT NOT NULL PRIMARY KEY,"
                    + " ftype VARCHAR(200) NOT NULL, fvalue VARCHAR(4000) NOT NULL)");
            tableReady = true;
        }
    }
}
