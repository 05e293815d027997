package kd.bos.entity.cache;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * A sort column for a decimal field. The value is stored as text that sorts as the numbers do:
 * a sign digit ("1" for zero and above, "0" below zero) and then the value rounded to 10
 * decimals, without its point, zero-padded to 40 digits; below zero the digits are the nines'
 * complement, so a larger magnitude sorts first. For example 12.5 gives
 * "1" + "0000000000000000000000000000125000000000" and -12.5 gives
 * "0" + "9999999999999999999999999999874999999999". Only digits are used, so any collation
 * orders them the same. A null or blank value stays null.
 */
class TCacheSortDecimal extends TCacheSortString {
    private static final int SCALE = 10;
    private static final int DIGITS = 40;
    private static final BigInteger ALL_NINES = BigInteger.TEN.pow(DIGITS).subtract(BigInteger.ONE);

    public TCacheSortDecimal(String fieldKey, String fullFieldKey) {
        super(fieldKey, fullFieldKey);
    }

    @Override
    public Object formatValue(Row row) {
        return formatDecimal(row.get(this.getFullFieldKey()));
    }

    @Override
    public Object formatValue(DynamicObject entryRow) {
        return formatDecimal(getValue(entryRow));
    }

    static String formatDecimal(Object val) {
        if (StringUtils.isBlank(val)) {
            return null;
        }
        BigDecimal number = val instanceof BigDecimal ? (BigDecimal) val : new BigDecimal(val.toString().trim());
        BigInteger scaled = number.setScale(SCALE, RoundingMode.HALF_UP).unscaledValue();
        String sign = "1";
        if (scaled.signum() < 0) {
            sign = "0";
            scaled = ALL_NINES.subtract(scaled.negate());
        }
        StringBuilder text = new StringBuilder(sign);
        String digits = scaled.toString();
        for (int i = digits.length(); i < DIGITS; i++) {
            text.append('0');
        }
        return text.append(digits).toString();
    }
}
