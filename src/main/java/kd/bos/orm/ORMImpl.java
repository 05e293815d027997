/*
 * Turns entity metadata into SQL and runs it through DB. queryDataSet and count hand each field
 * path to a Query, which resolves it to a qualified column and adds the joins and ? parameters the
 * path needs, so every column and condition must be resolved before from() and params() are read.
 * Query rows are copied into a ListDataSet. save builds one insert or update per bill and entry
 * row, groups them by statement text into batches and runs the batches in one transaction. Only
 * then does it mark the objects as loaded.
 */
package kd.bos.orm;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * The ORM over the tables of {@link TableLayout}. A field of a query is a property name of the
 * bill ("billno"), or an entry name and a property name of its rows ("entry.qty"); "id" is the
 * primary key. Either may be followed by a property of the base-data record a base-data field
 * refers to ("material.number", "entry.material.number"). The bill's table is read joined to the
 * tables of the entries the query names, so a query on entry fields gives one row per entry row,
 * and left joined to a record's table on the field's id column ("material_id"), so a row with an
 * empty reference stays. Values are passed as parameters.
 */
class ORMImpl implements ORM {
    /**
     * Splits "entry.qty as f0" into path "entry.qty" and label "f0", in any case; an item without
     * " as label" is used whole as both path and label.
     */
    private static final Pattern SELECT_ITEM = Pattern.compile("^(.+?)\\s+as\\s+(\\w+)$", Pattern.CASE_INSENSITIVE);
    /**
     * The direction is optional, so any one-line item matches; matches() must still run before
     * group() is read.
     */
    private static final Pattern ORDER_ITEM = Pattern.compile("^(.+?)(?:\\s+(asc|desc))?$", Pattern.CASE_INSENSITIVE);

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        Query query = new Query(EntityMetadataCache.getDataEntityType(entityName));
        List<String> labels = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        // labels and columns grow together, so field i of the row meta is column i + 1 of the
        // result set.
        for (String item : split(selectFields)) {
            Matcher m = SELECT_ITEM.matcher(item);
            String path = m.matches() ? m.group(1).trim() : item;
            labels.add(m.matches() ? m.group(2) : item);
            columns.add(query.column(path));
        }
        // The where clause is built before the order columns and the LIMIT mark, so params() lists
        // values in the order their ? marks appear. from() is called last in the concatenation
        // because order columns may still add joins.
        String where = query.where(filters);
        List<String> order = new ArrayList<>();
        for (String item : split(orderBy)) {
            Matcher m = ORDER_ITEM.matcher(item);
            m.matches();
            order.add(query.column(m.group(1).trim()) + (m.group(2) == null ? "" : " " + m.group(2)));
        }
        // A top of 0 or less reads all rows; otherwise the limit itself is a parameter, the last
        // one.
        String sql = "SELECT " + String.join(", ", columns) + query.from() + where
                + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order))
                + (top > 0 ? " LIMIT " + query.param(top) : "");
        Field[] fields = new Field[labels.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(labels.get(i));
        }
        RowMeta rowMeta = new RowMeta(fields);
        // Values are read by position and copied inside the callback, so the returned data set
        // reads no result set afterwards.
        List<Row> rows = DB.query(query.route(), sql, query.params(), rs -> {
            List<Row> list = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                list.add(new Row(rowMeta, values));
            }
            return list;
        });
        return new ListDataSet(rows);
    }

    @Override
    public int count(String algoKey, String entityName, QFilter[] filters) {
        Query query = new Query(EntityMetadataCache.getDataEntityType(entityName));
        String where = query.where(filters);
        // Counting distinct primary keys keeps entry joins from inflating the total: a bill with
        // three entry rows that pass an entry filter counts once.
        String sql = "SELECT count(DISTINCT " + query.column("id") + ")" + query.from() + where;
        return DB.query(query.route(), sql, query.params(), rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * Bills not read from the database are inserted, the others updated, and so are their entry
     * rows; rows without a primary key get a new one. Afterwards all of them count as read from
     * the database. One transaction holds the whole save.
     */
    @Override
    public void save(DynamicObject[] dataEntities) {
        // Keyed by SQL text in order of first appearance: rows of one table in the same state, new
        // or loaded, share one statement and so one batch.
        Map<String, List<Object[]>> batches = new LinkedHashMap<>();
        List<DynamicObject> saved = new ArrayList<>();
        DBRoute route = null;
        for (DynamicObject dataEntity : dataEntities) {
            IDataEntityType type = dataEntity.getDataEntityType();
            // Set again for each object, so every batch runs on the route of the last one.
            route = new DBRoute(TableLayout.mainType(type).getDBRouteKey());
            // The bill's key is taken here and written into the link column of each of its entry
            // rows.
            Object pk = TableLayout.pkValue(dataEntity);
            addRow(batches, dataEntity, null, null);
            saved.add(dataEntity);
            // Entry tables hold the bill key in a column named like the bill's own key column;
            // Query joins entries on the same column name, so both sides must agree.
            String linkColumn = TableLayout.column(type.getPrimaryKey());
            for (EntryProp entry : TableLayout.entries(type)) {
                for (DynamicObject row : (DynamicObjectCollection) entry.getValueFast(dataEntity)) {
                    // The result is not kept; the call comes before addRow reads the row's primary
                    // key.
                    TableLayout.pkValue(row);
                    addRow(batches, row, linkColumn, pk);
                    saved.add(row);
                }
            }
        }
        // An empty array leaves route null: nothing is executed and nothing is marked.
        if (route == null) {
            return;
        }
        // Any failure in a batch marks the transaction for rollback and is rethrown, and the
        // handle closes either way. Objects are marked loaded only after this block ends normally,
        // so after a failure new rows still count as new.
        try (TXHandle handle = TX.required()) {
            try {
                for (Map.Entry<String, List<Object[]>> batch : batches.entrySet()) {
                    DB.executeBatch(route, batch.getKey(), batch.getValue());
                }
            } catch (Throwable e) {
                handle.markRollback();
                throw e;
            }
        }
        for (DynamicObject row : saved) {
            row.getDataEntityState().setFromDatabase(true);
        }
    }

    /**
     * Adds the row's insert or update to the batch of its statement.
     */
    private static void addRow(Map<String, List<Object[]>> batches, DynamicObject row, String linkColumn,
            Object link) {
        // Parameters follow the column names one to one: the link column first for entry rows,
        // then each stored non-key column. The key comes last for an update, for its WHERE, and
        // first for an insert, so a new entry row with one column qty gives "INSERT INTO <table>
        // (<key>, <link>, <qty>) VALUES (?, ?, ?)".
        IDataEntityType type = row.getDataEntityType();
        IDataEntityProperty pk = type.getPrimaryKey();
        List<String> names = new ArrayList<>();
        List<SqlParameter> params = new ArrayList<>();
        if (linkColumn != null) {
            names.add(linkColumn);
            params.add(new SqlParameter(linkColumn, TableLayout.sqlType(link), link));
        }
        for (IDataEntityProperty property : TableLayout.columns(type)) {
            if (property != pk) {
                Object value = property.getValueFast(row);
                names.add(TableLayout.column(property));
                params.add(new SqlParameter(property.getName(), TableLayout.sqlType(value), value));
            }
        }
        Object pkValue = pk.getValueFast(row);
        SqlParameter pkParam = new SqlParameter(pk.getName(), TableLayout.sqlType(pkValue), pkValue);
        String sql;
        // Chosen per row from its state, so a new entry row in a loaded bill is inserted while the
        // bill itself is updated.
        if (row.getDataEntityState().getFromDatabase()) {
            List<String> sets = new ArrayList<>();
            for (String name : names) {
                sets.add(name + " = ?");
            }
            sql = "UPDATE " + TableLayout.table(type) + " SET " + String.join(", ", sets) + " WHERE "
                    + TableLayout.column(pk) + " = ?";
            params.add(pkParam);
        } else {
            names.add(0, TableLayout.column(pk));
            params.add(0, pkParam);
            sql = "INSERT INTO " + TableLayout.table(type) + " (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
        }
        // Equal SQL text means the same columns in the same order, so the parameter arrays of one
        // batch line up.
        batches.computeIfAbsent(sql, k -> new ArrayList<>()).add(params.toArray(new SqlParameter[0]));
    }

    /**
     * The comma-separated items of a field list, trimmed; none for a blank list.
     */
    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /**
     * One query under construction: the tables its fields name and its parameters.
     */
    private static final class Query {
        private final MainEntityType mainType;
        /**
         * Maps a path prefix ("entry" or "entry.material") to its table alias. t0 is the bill
         * table, and joins get t1, t2 and so on in the order paths first need them. A repeated
         * prefix reuses its join.
         */
        private final Map<String, String> aliases = new LinkedHashMap<>();
        private final StringBuilder joins = new StringBuilder();
        private final List<SqlParameter> params = new ArrayList<>();

        Query(MainEntityType mainType) {
            this.mainType = mainType;
        }

        DBRoute route() {
            return new DBRoute(mainType.getDBRouteKey());
        }

        SqlParameter[] params() {
            return params.toArray(new SqlParameter[0]);
        }

        String from() {
            return " FROM " + TableLayout.table(mainType) + " t0" + joins;
        }

        /**
         * The alias of the table joined for the path, joined first when the query has not yet:
         * its key column equal to the given qualified column.
         */
        private String join(String path, String kind, IDataEntityType type, IDataEntityProperty key, String on) {
            String alias = aliases.get(path);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(path, alias);
                joins.append(' ').append(kind).append(' ').append(TableLayout.table(type)).append(' ').append(alias)
                        .append(" ON ").append(alias).append('.').append(TableLayout.column(key)).append(" = ")
                        .append(on);
            }
            return alias;
        }

        /**
         * The qualified column of a field path.
         */
        String column(String path) {
            return property(path).getKey();
        }

        /**
         * Reads the path as an optional entry name, an optional base-data field and then one
         * stored property, and returns the qualified column with its property. In a fresh query,
         * "entry.material.number" joins the entry table as t1 on the bill key. It then left joins
         * the material's table as t2, with t2's key equal to t1's material_id column, and yields
         * t2's number column.
         */
        private Map.Entry<String, IDataEntityProperty> property(String path) {
            String[] parts = path.trim().split("\\.");
            IDataEntityType type = mainType;
            String table = "t0";
            int i = 0;
            // The first part counts as an entry only when more parts follow, so "entry" alone is
            // looked up as a bill property.
            if (parts.length > 1 && mainType.getProperties().get(parts[0]) instanceof EntryProp) {
                IDataEntityProperty pk = mainType.getPrimaryKey();
                type = ((EntryProp) mainType.getProperties().get(parts[0])).getItemType();
                table = join(parts[0], "JOIN", type, pk, "t0." + TableLayout.column(pk));
                i++;
            }
            IDataEntityProperty ref = type.getProperties().get(parts[i]);
            IDataEntityProperty refId = type.getProperties().get(parts[i] + "_id");
            // The base-data step needs exactly one part after the field and a stored "_id"
            // companion property; "material" alone stays a plain property of the current table.
            if (parts.length == i + 2 && ref instanceof BasedataProp && TableLayout.columns(type).contains(refId)) {
                IDataEntityType refType = ((BasedataProp) ref).getComplexType();
                table = join(String.join(".", Arrays.copyOf(parts, i + 1)), "LEFT JOIN", refType,
                        refType.getPrimaryKey(), table + "." + TableLayout.column(refId));
                type = refType;
                i++;
            }
            // Parts left over, such as a third level after a base-data field, are rejected.
            if (parts.length != i + 1) {
                throw new KDException("Field " + path + " of " + mainType.getName() + " is not stored in a table");
            }
            String name = parts[i];
            IDataEntityProperty property = type.getProperties().get(name);
            // "id" in any case names the primary key when no property has that name.
            if (property == null && "id".equalsIgnoreCase(name)) {
                property = type.getPrimaryKey();
            }
            if (property == null || !TableLayout.columns(type).contains(property)) {
                throw new KDException("Field " + path + " of " + mainType.getName() + " is not stored in a table");
            }
            return new AbstractMap.SimpleEntry<>(table + "." + TableLayout.column(property), property);
        }

        /**
         * " WHERE ..." of all the filters, or nothing.
         */
        String where(QFilter[] filters) {
            List<String> conditions = new ArrayList<>();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        conditions.add(condition(filter));
                    }
                }
            }
            return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
        }

        /**
         * The filter with the filters joined to it, applied left to right.
         */
        private String condition(QFilter filter) {
            // Nests fold in order, without precedence: f with the nests "or g" then "and h" gives
            // "(((f) or (g)) and (h))".
            String sql = "(" + compare(filter) + ")";
            for (QFilter.QFilterNest nest : filter.getNests()) {
                sql = "(" + sql + " " + nest.getOp() + " " + condition(nest.getFilter()) + ")";
            }
            return sql;
        }

        private String compare(QFilter filter) {
            Map.Entry<String, IDataEntityProperty> field = property(filter.getProperty());
            String column = field.getKey();
            Class<?> type = field.getValue().getPropertyType();
            // Normalised so "NOT  IN" and "not in" reach the same case; the normalised text is
            // also what goes into the SQL.
            String cp = filter.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            switch (cp) {
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    // Comparison values are first converted to the property's type; like patterns
                    // are passed as given.
                    return column + " " + cp + " " + param(TableLayout.convert(filter.getValue(), type));
                case "like":
                case "not like":
                    return column + " " + cp + " " + param(filter.getValue());
                case "is null":
                case "is not null":
                    return column + " " + cp;
                case "in":
                case "not in":
                    List<String> marks = new ArrayList<>();
                    for (Object value : values(filter.getValue())) {
                        marks.add(param(TableLayout.convert(value, type)));
                    }
                    // With no values the comparison is written as a constant: "1 = 0" for in, so
                    // no row passes, and "1 = 1" for not in, so every row does.
                    if (marks.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    return column + " " + cp + " (" + String.join(", ", marks) + ")";
                default:
                    throw new KDException("Filter compare " + filter.getCP() + " is not supported");
            }
        }

        private String param(Object value) {
            // Names run p0, p1 and so on by position; the returned ? must land in the SQL in the
            // same order the values are added here.
            params.add(new SqlParameter("p" + params.size(), TableLayout.sqlType(value), value));
            return "?";
        }

        /**
         * An array or a collection is used as it is; anything else, null included, counts as one
         * value.
         */
        private static Collection<?> values(Object value) {
            if (value instanceof Object[]) {
                return Arrays.asList((Object[]) value);
            } else if (value instanceof Collection) {
                return (Collection<?>) value;
            }
            return Collections.singletonList(value);
        }
    }

    /**
     * The rows of a query, read before it is handed out.
     */
    private static final class ListDataSet implements DataSet {
        /**
         * One pass only, since the iterator is made once; close has nothing to release because the
         * rows are already in memory.
         */
        private final Iterator<Row> rows;

        ListDataSet(List<Row> rows) {
            this.rows = rows.iterator();
        }

        @Override
        public boolean hasNext() {
            return rows.hasNext();
        }

        @Override
        public Row next() {
            return rows.next();
        }

        @Override
        public void close() {
        }
    }
}
