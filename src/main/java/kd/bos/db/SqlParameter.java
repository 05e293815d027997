package kd.bos.db;

/**
 * One positional statement parameter: its value and its JDBC type ({@link java.sql.Types}). The
 * name only describes it.
 */
public class SqlParameter {
    private final String name;
    private final int sqlType;
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Object getValue() {
        return value;
    }
}
