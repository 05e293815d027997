package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.ConvertUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Where the persisted data of an entity lives, as its metadata says: a type's table is its
 * alias, a property's column its alias (its name when it has none). The bill's table holds one
 * row per bill; each entry of the bill has its own table, one row per entry row, whose link
 * column bears the name of the bill's primary-key column and holds the bill's key. The columns are
 * the simple properties of a type: no collections, no references.
 */
public final class TableLayout {
    private TableLayout() {
    }

    public static String table(IDataEntityType type) {
        return StringUtils.isEmpty(type.getAlias()) ? type.getName() : type.getAlias();
    }

    public static String column(IDataEntityProperty property) {
        return StringUtils.isEmpty(property.getAlias()) ? property.getName() : property.getAlias();
    }

    /**
     * The properties of the type that have a column, in their order.
     */
    public static List<IDataEntityProperty> columns(IDataEntityType type) {
        List<IDataEntityProperty> columns = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof ICollectionProperty) && !(property instanceof IComplexProperty)) {
                columns.add(property);
            }
        }
        return columns;
    }

    /**
     * The entries of the bill type, each kept in a table of its own.
     */
    public static List<EntryProp> entries(IDataEntityType mainType) {
        List<EntryProp> entries = new ArrayList<>();
        for (ICollectionProperty property : mainType.getProperties().getCollectionProperties(false)) {
            if (property instanceof EntryProp) {
                entries.add((EntryProp) property);
            }
        }
        return entries;
    }

    /**
     * The bill type an entry type belongs to; the type itself for a bill type.
     */
    public static MainEntityType mainType(IDataEntityType type) {
        IDataEntityType main = type;
        while (main.getParent() != null) {
            main = main.getParent();
        }
        return (MainEntityType) main;
    }

    /**
     * The object's primary key, a new one given to it first when it has none.
     */
    public static Object pkValue(DynamicObject dataEntity) {
        IDataEntityProperty pk = dataEntity.getDataEntityType().getPrimaryKey();
        Object value = pk.getValueFast(dataEntity);
        if (StringUtils.isBlank(value) || "0".equals(value.toString())) {
            value = pk instanceof VarcharProp ? DB.genStringId("") : (Object) DB.genGlobalLongId();
            pk.setValueFast(dataEntity, value);
        }
        return value;
    }

    /**
     * A loaded object of the type from the current row, its columns read in the order of
     * {@link #columns}.
     */
    public static DynamicObject read(ResultSet rs, IDataEntityType type) throws SQLException {
        DynamicObject dataEntity = new DynamicObject((DynamicObjectType) type);
        dataEntity.beginInit();
        List<IDataEntityProperty> columns = columns(type);
        for (int i = 0; i < columns.size(); i++) {
            IDataEntityProperty property = columns.get(i);
            property.setValueFast(dataEntity, convert(rs.getObject(i + 1), property.getPropertyType()));
        }
        dataEntity.endInit();
        dataEntity.getDataEntityState().setFromDatabase(true);
        return dataEntity;
    }

    /**
     * The value as the given type, when it converts; else as it is.
     */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type.isInstance(value) || type == Object.class) {
            return value;
        }
        try {
            return ConvertUtils.convert(value, type);
        } catch (RuntimeException e) {
            return value;
        }
    }

    /**
     * The JDBC type a value of this class is bound as.
     */
    public static int sqlType(Object value) {
        if (value instanceof String) {
            return Types.VARCHAR;
        } else if (value instanceof Long) {
            return Types.BIGINT;
        } else if (value instanceof Integer) {
            return Types.INTEGER;
        } else if (value instanceof BigDecimal) {
            return Types.DECIMAL;
        } else if (value instanceof Date) {
            return Types.TIMESTAMP;
        } else if (value instanceof Boolean) {
            return Types.BOOLEAN;
        }
        return Types.OTHER;
    }
}
