package kd.bos.entity.datamodel.events;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.Tuple;

/**
 * Totals of an entry field were asked for, by the given pairs of values.
 */
public class TotalEntriesEventArgs {
    private final String fieldKey;
    private final List<Tuple<BigDecimal, BigDecimal>> valueList;

    public TotalEntriesEventArgs(String fieldKey, List<Tuple<BigDecimal, BigDecimal>> valueList) {
        this.fieldKey = fieldKey;
        this.valueList = valueList;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public List<Tuple<BigDecimal, BigDecimal>> getValueList() {
        return valueList;
    }
}
