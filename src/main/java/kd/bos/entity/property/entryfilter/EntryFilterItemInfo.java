package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter row on an entry: a field key (possibly dotted, "material.number"), a comparison, its
 * values, and the logic ("and" by default, or "or") that joins it to the rows before it. As the
 * quick-search item of an {@link EntryQueryParam} it names the searched field.
 * <p>
 * The comparisons (names case-insensitive), each on the first value unless said otherwise:
 * "=" equal, "&lt;&gt;" not equal, "&gt;", "&gt;=", "&lt;", "&lt;=" (an empty field matches none of
 * these four), "like" the field's text contains the value, "in" equal to any of the values,
 * "is null" and "is not null" (no value). "=" and "&lt;&gt;" with no value mean "is null" and
 * "is not null".
 */
public class EntryFilterItemInfo {
    public static final String AND = "and";
    public static final String OR = "or";

    public static final String EQUAL = "=";
    public static final String NOT_EQUAL = "<>";
    public static final String GREATER = ">";
    public static final String GREATER_EQUAL = ">=";
    public static final String LESS = "<";
    public static final String LESS_EQUAL = "<=";
    public static final String LIKE = "like";
    public static final String IN = "in";
    public static final String IS_NULL = "is null";
    public static final String IS_NOT_NULL = "is not null";

    private String fieldName;
    private String compareType;
    private List<Object> values = new ArrayList<>();
    private String logic = AND;
    private String searchFieldName;

    public EntryFilterItemInfo() {
    }

    public EntryFilterItemInfo(String fieldName, String compareType, Object... values) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        for (Object value : values) {
            this.values.add(value);
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getSearchFieldName() {
        return searchFieldName;
    }

    public void setSearchFieldName(String searchFieldName) {
        this.searchFieldName = searchFieldName;
    }
}
