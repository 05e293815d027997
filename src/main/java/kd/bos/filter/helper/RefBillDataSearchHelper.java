package kd.bos.filter.helper;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;

/**
 * Checks made before referenced bills are searched.
 */
public class RefBillDataSearchHelper {
    private RefBillDataSearchHelper() {
    }

    /**
     * Throws, naming the field, when the bill's number field cannot be searched in its tables: it
     * is not a simple header field of the bill, or the bill's table (its alias, else its name) has
     * no column for it (its alias, else its name).
     */
    public static void checkRefBillIsExistTableFields(BillEntityType billType, String fieldDisplayName,
            String billNoField) {
        IDataEntityProperty property = billType.getProperties().get(billNoField);
        boolean stored = property != null && !(property instanceof ICollectionProperty)
                && !(property instanceof IComplexProperty)
                && DB.existColumn(new DBRoute(billType.getDBRouteKey()), nameOf(billType.getAlias(), billType.getName()),
                        nameOf(property.getAlias(), property.getName()));
        if (!stored) {
            throw new KDBizException(String.format("The number field %s of the bill %s, referenced by the field %s,"
                    + " is not in the bill's table.", billNoField, billType.getName(), fieldDisplayName));
        }
    }

    private static String nameOf(String alias, String name) {
        return StringUtils.isBlank(alias) ? name : alias;
    }
}
