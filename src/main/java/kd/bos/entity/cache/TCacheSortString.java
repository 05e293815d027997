/*
 * Turns a field value into a string sort column for a cached result table. The value comes either
 * from an algo Row, read by the full key, or from a DynamicObject entry row, read through a lazily
 * built RowDataModel by the short key. It is then cut to at most 50 characters. The column is
 * named "forder" plus the sequence number and typed NVARCHAR, so setSeq must run before the name
 * or alias is read.
 */
package kd.bos.entity.cache;

import java.sql.Types;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;

class TCacheSortString
        implements TCacheSortField {

    // 字段Key
    private String fieldKey;// eg.: billno
    // 完整key
    private String fullFieldKey;// eg.:mainentity.billno
    // 序号
    private int seq = 1;
    // 别名
    private String alias;
    /**
     * Sort direction, ASC by default; setOrder stores whatever string it is given.
     */
    private String order = "ASC";
    private int length = 50;// 排序字段长度

    private RowDataModel rowDataModel;

    public TCacheSortString(String fieldKey, String fullFieldKey) {
        this.fieldKey = fieldKey;
        this.fullFieldKey = fullFieldKey;
    }

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public String getFullFieldKey() {
        return fullFieldKey;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public String getOrder() {
        return order;
    }

    @Override
    public void setOrder(String order) {
        this.order = order;
    }

    @Override
    public String getAlias() {
        if (alias == null) {
            // The alias is fixed on first call, so a later setSeq changes getFieldName but not an
            // alias already read.
            this.alias = "forder" + seq;
        }
        return alias;
    }

    @Override
    public String getFieldName() {
        return "forder" + this.seq;
    }

    @Override
    public int getDBType() {
        return Types.NVARCHAR;
    }

    @Override
    public Object formatValue(Row row) {
        // 从行上取值，然后格式化成string，然后用于排序
        Object val = row.get(this.getFullFieldKey());
        return formatValue(val);
    }

    @Override
    public Object formatValue(DynamicObject entryRow) {
        // 从行上取值，然后格式化成string，然后用于排序
        Object val = this.getValue(entryRow);
        return formatValue(val);
    }

    private Object formatValue(Object val) {
        if (val == null) {
            return val;
        }
        String str = val.toString();
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        // Longer values keep only their first length characters; for example, a 60-character bill
        // number becomes its first 50.
        if (str.length() <= length) {
            return str;
        }
        return str.substring(0, length);
    }

    protected Object getValue(DynamicObject entryRow) {
        RowDataModel rowDataModel = getRowDataModel(entryRow);
        // The model is shared across calls, so it is pointed at the current row before every
        // lookup; a failed lookup yields null.
        rowDataModel.setRowContext(entryRow);
        OutValue<Object> ref = new OutValue<Object>();
        if (rowDataModel.tryGetValue(this.fieldKey, ref)) {
            return ref.get();
        }
        return null;
    }

    public RowDataModel getRowDataModel(DynamicObject entryRow) {
        // Built once from the first row's entry type and that type's parent, which is cast to
        // MainEntityType, then reused for every later row.
        if (rowDataModel == null) {
            IDataEntityType entryType = entryRow.getDataEntityType();
            IDataEntityType dt = entryType.getParent();
            rowDataModel = new RowDataModel(entryType.getName(), (MainEntityType) dt);
        }
        return rowDataModel;
    }
}
