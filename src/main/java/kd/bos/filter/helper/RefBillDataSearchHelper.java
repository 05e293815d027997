package kd.bos.filter.helper;

import kd.bos.entity.BillEntityType;

/**
 * Checks made before referenced bills are searched.
 */
public class RefBillDataSearchHelper {
    private RefBillDataSearchHelper() {
    }

    /**
     * Throws, naming the field, when the bill's number field cannot be searched in its tables.
     */
    public static void checkRefBillIsExistTableFields(BillEntityType billType, String fieldDisplayName,
            String billNoField) {
        throw new UnsupportedOperationException(
                "RefBillDataSearchHelper.checkRefBillIsExistTableFields: not written yet");
    }
}
