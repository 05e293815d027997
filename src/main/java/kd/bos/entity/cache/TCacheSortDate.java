package kd.bos.entity.cache;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * A sort column for a date-time field. A date is stored as "yyyyMMddHHmmss" text in this
 * server's time zone (e.g. "20240305143000"), which sorts as the dates do. A null value stays
 * null; a value that is not a date is stored as its text.
 */
class TCacheSortDate extends TCacheSortString {
    private static final String PATTERN = "yyyyMMddHHmmss";

    public TCacheSortDate(String fieldKey, String fullFieldKey) {
        super(fieldKey, fullFieldKey);
    }

    @Override
    public Object formatValue(Row row) {
        return formatDate(row.get(this.getFullFieldKey()));
    }

    @Override
    public Object formatValue(DynamicObject entryRow) {
        return formatDate(getValue(entryRow));
    }

    static String formatDate(Object val) {
        if (val == null) {
            return null;
        }
        if (val instanceof Date) {
            return new SimpleDateFormat(PATTERN).format((Date) val);
        }
        return val.toString();
    }
}
