package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter row on an entry: a field key (possibly dotted, "material.number"), a comparison
 * ("=", "!=", ">", ">=", "<", "<=", "like", "in", ...), its values, and the logic ("and" by
 * default, or "or") that joins it to the rows before it. As the quick-search item of an
 * {@link EntryQueryParam} it names the searched field.
 */
public class EntryFilterItemInfo {
    public static final String AND = "and";
    public static final String OR = "or";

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
