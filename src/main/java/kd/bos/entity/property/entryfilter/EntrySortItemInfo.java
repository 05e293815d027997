package kd.bos.entity.property.entryfilter;

/**
 * One sort column of an entry: the column, its style (0 none, 1 ascending, any other value
 * descending), and which field is compared: the real field name when set, else the column
 * followed by its first display property ("material" with ["name"] sorts by "material.name").
 */
public class EntrySortItemInfo {
    public static final int SORT_NONE = 0;
    public static final int SORT_ASC = 1;
    public static final int SORT_DESC = 2;

    private String sortColumnName;
    private int sortStyle;
    private String realFieldName;
    private String[] displayProps;

    public EntrySortItemInfo() {
    }

    public EntrySortItemInfo(String sortColumnName, int sortStyle) {
        this.sortColumnName = sortColumnName;
        this.sortStyle = sortStyle;
    }

    public String getSortColumnName() {
        return sortColumnName;
    }

    public void setSortColumnName(String sortColumnName) {
        this.sortColumnName = sortColumnName;
    }

    public int getSortStyle() {
        return sortStyle;
    }

    public void setSortStyle(int sortStyle) {
        this.sortStyle = sortStyle;
    }

    public String getRealFieldName() {
        return realFieldName;
    }

    public void setRealFieldName(String realFieldName) {
        this.realFieldName = realFieldName;
    }

    public String[] getDisplayProps() {
        return displayProps;
    }

    public void setDisplayProps(String[] displayProps) {
        this.displayProps = displayProps;
    }
}
