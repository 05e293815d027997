/*
 * Loads objects of one entity type by primary key and, for a bill type, fills each of its entries
 * with rows from the entry tables. read binds every key converted to the key property's type, runs
 * one IN query on the bill's route and puts the matches in the order of the keys given.
 * readEntries then runs one query per entry, linked by the bill's key and paged by the fields. The
 * page fields must be set before read, and they apply to every bill of that call.
 */
package kd.bos.orm.datamanager;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.TableLayout;

/**
 * Loads persisted objects of one type from the tables of {@link TableLayout}: bills with the rows
 * of their entries, or entry rows by their own keys. With a page size, each entry of a bill holds
 * only the rows from the start row index on, at most a page of them, in seq order; the bill's
 * state then records each entry's paging (start row index, page size, count of all rows), and so
 * does the entry's collection.
 */
class DataManager implements IDataManager {
    /**
     * The bill or entry type being loaded; a null parent marks a bill, and only then are entries
     * read.
     */
    private final IDataEntityType type;
    /**
     * Both paging fields start at 0; a page size of 0 or less loads all entry rows and ignores the
     * start row index.
     */
    private int startRowIndex;
    private int pageSize;

    DataManager(IDataEntityType type) {
        this.type = type;
    }

    @Override
    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    @Override
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * The objects found, in the order of the keys given.
     */
    @Override
    public Object[] read(Object[] pks) {
        // A null or empty key array returns an empty array without touching the database.
        if (pks == null || pks.length == 0) {
            return new Object[0];
        }
        // mainType climbs to the bill type, so entry rows are read on the same route as their
        // bill.
        DBRoute route = new DBRoute(TableLayout.mainType(type).getDBRouteKey());
        IDataEntityProperty pk = type.getPrimaryKey();
        List<String> marks = new ArrayList<>();
        SqlParameter[] params = new SqlParameter[pks.length];
        for (int i = 0; i < pks.length; i++) {
            // Converting to the key property's type makes the bound value equal to the key read
            // back, e.g. "7" for a Long key becomes 7L and later matches the loaded row's 7L; a
            // key that fails to convert is bound unchanged.
            Object value = TableLayout.convert(pks[i], pk.getPropertyType());
            params[i] = new SqlParameter(pk.getName(), TableLayout.sqlType(value), value);
            marks.add("?");
        }
        // One placeholder per key, e.g. three keys give "IN (?, ?, ?)".
        String sql = select(type) + " WHERE " + TableLayout.column(pk) + " IN (" + String.join(", ", marks) + ")";
        Map<Object, DynamicObject> found = DB.query(route, sql, params, rs -> {
            Map<Object, DynamicObject> map = new HashMap<>();
            while (rs.next()) {
                DynamicObject dataEntity = TableLayout.read(rs, type);
                map.put(dataEntity.getPkValue(), dataEntity);
            }
            return map;
        });
        // Walking params rather than the map gives the caller's key order; keys with no row are
        // skipped, so the result can be shorter than pks.
        List<DynamicObject> result = new ArrayList<>(found.size());
        for (SqlParameter param : params) {
            // remove, not get, so a key given twice yields its object only once.
            DynamicObject dataEntity = found.remove(param.getValue());
            if (dataEntity != null) {
                if (type.getParent() == null) {
                    readEntries(route, dataEntity);
                }
                result.add(dataEntity);
            }
        }
        return result.toArray();
    }

    private void readEntries(DBRoute route, DynamicObject bill) {
        // The link column in each entry table carries the same name as the bill's key column.
        String linkColumn = TableLayout.column(type.getPrimaryKey());
        Object pk = bill.getPkValue();
        // One link parameter serves both the rows query and the count query.
        SqlParameter[] link = { new SqlParameter(linkColumn, TableLayout.sqlType(pk), pk) };
        // Insertion order keeps the entry infos in the order of the entries.
        Map<String, EntryInfo> entryInfos = new LinkedHashMap<>();
        for (EntryProp entry : TableLayout.entries(type)) {
            IDataEntityType itemType = entry.getItemType();
            String table = TableLayout.table(itemType);
            // Ordering by seq, then by key, keeps pages stable; without a seq property the key
            // alone orders the rows.
            IDataEntityProperty seq = itemType.getProperties().get("seq");
            String sql = select(itemType) + " WHERE " + linkColumn + " = ? ORDER BY "
                    + (seq == null ? "" : TableLayout.column(seq) + ", ")
                    + TableLayout.column(itemType.getPrimaryKey());
            SqlParameter[] params = link;
            // E.g. start row index 20 and page size 10 bind LIMIT 10 OFFSET 20, the 21st to 30th
            // rows in that order.
            if (pageSize > 0) {
                sql += " LIMIT ? OFFSET ?";
                params = new SqlParameter[] { link[0], new SqlParameter("limit", Types.INTEGER, pageSize),
                        new SqlParameter("offset", Types.INTEGER, startRowIndex) };
            }
            // Rows are added to the bill's own entry collection rather than to a new one.
            DynamicObjectCollection rows = (DynamicObjectCollection) entry.getValueFast(bill);
            DB.query(route, sql, params, rs -> {
                while (rs.next()) {
                    rows.add(TableLayout.read(rs, itemType));
                }
                return null;
            });
            if (pageSize > 0) {
                // The count ignores paging, so a collection can hold 10 rows but report 45.
                int count = DB.query(route, "SELECT count(*) FROM " + table + " WHERE " + linkColumn + " = ?", link,
                        rs -> rs.next() ? rs.getInt(1) : 0);
                rows.setStartRowIndex(startRowIndex);
                rows.setRowCount(count);
                EntryInfo entryInfo = new EntryInfo();
                entryInfo.setStartRowIndex(startRowIndex);
                entryInfo.setPageSize(pageSize);
                entryInfo.setRowCount(count);
                entryInfos.put(entry.getName(), entryInfo);
            }
        }
        // Without paging no entry info is recorded and the bill's state is left as it was.
        if (!entryInfos.isEmpty()) {
            bill.getDataEntityState().setEntryInfos(entryInfos);
        }
    }

    /**
     * Columns come in TableLayout.columns order, which TableLayout.read relies on to read them by
     * position.
     */
    private static String select(IDataEntityType type) {
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty property : TableLayout.columns(type)) {
            columns.add(TableLayout.column(property));
        }
        return "SELECT " + String.join(", ", columns) + " FROM " + TableLayout.table(type);
    }
}
