package kd.bos.filter.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.TableLayout;

/**
 * Checks made before referenced bills are searched.
 */
public class RefBillDataSearchHelper {
    private RefBillDataSearchHelper() {
    }

    /**
     * Throws, naming the field, when the bill's number field cannot be searched in its tables: it
     * is not a header field the bill's table has a column for (TableLayout), or the table in the
     * database lacks that column.
     */
    public static void checkRefBillIsExistTableFields(BillEntityType billType, String fieldDisplayName,
            String billNoField) {
        IDataEntityProperty property = billType.getProperties().get(billNoField);
        boolean stored = property != null && TableLayout.columns(billType).contains(property)
                && DB.existColumn(new DBRoute(billType.getDBRouteKey()), TableLayout.table(billType),
                        TableLayout.column(property));
        if (!stored) {
            throw new KDBizException(String.format("The number field %s of the bill %s, referenced by the field %s,"
                    + " is not in the bill's table.", billNoField, billType.getName(), fieldDisplayName));
        }
    }
}
