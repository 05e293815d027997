package kd.bos.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the statements of the platform's SQL dialect (KSQL) that PostgreSQL rejects into
 * PostgreSQL; every other statement passes unchanged.
 *
 * <ul>
 * <li>{@code IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES|KSQL_INDEXES|KSQL_USERCOLUMNS WHERE ...)
 * stmt}: the guard is dropped and the statement says it itself: {@code CREATE TABLE IF NOT EXISTS},
 * {@code CREATE INDEX IF NOT EXISTS}, {@code ALTER TABLE t ADD COLUMN IF NOT EXISTS}.</li>
 * <li>{@code ALTER TABLE t ADD (column ...)} becomes {@code ALTER TABLE t ADD column ...}.</li>
 * <li>{@code ALTER COLUMN c type} becomes {@code ALTER COLUMN c TYPE type}.</li>
 * <li>In CREATE and ALTER statements the types {@code NCLOB} and {@code DATETIME} become
 * {@code TEXT} and {@code TIMESTAMP}.</li>
 * <li>{@code SELECT TOP n ...} becomes {@code SELECT ... LIMIT n}.</li>
 * </ul>
 */
final class KSqlTranslator {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern GUARD = Pattern.compile("^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+"
            + "KSQL_(USERTABLES|INDEXES|USERCOLUMNS)\\b[^()]*\\)\\s*(.*)$", FLAGS);
    private static final Pattern CREATE = Pattern.compile("^\\s*CREATE\\s+(TABLE|INDEX)\\s+(?!IF\\s)", FLAGS);
    private static final Pattern ADD_LIST = Pattern.compile("^(\\s*ALTER\\s+TABLE\\s+\\S+\\s+ADD)\\s*\\((.*)\\)\\s*$",
            FLAGS);
    private static final Pattern ADD_COLUMN = Pattern.compile("^(\\s*ALTER\\s+TABLE\\s+\\S+\\s+ADD)\\s+(?!COLUMN\\s)",
            FLAGS);
    private static final Pattern ALTER_COLUMN = Pattern.compile("\\bALTER\\s+COLUMN\\s+(\\w+)\\s+(?!TYPE\\s)", FLAGS);
    private static final Pattern NCLOB = Pattern.compile("\\bNCLOB\\b", FLAGS);
    private static final Pattern DATETIME = Pattern.compile("\\bDATETIME\\b", FLAGS);
    private static final Pattern DDL = Pattern.compile("^\\s*(CREATE|ALTER)\\s", FLAGS);
    private static final Pattern TOP = Pattern.compile("^\\s*SELECT\\s+TOP\\s+(\\d+)\\s+(.*?)\\s*$", FLAGS);

    private KSqlTranslator() {
    }

    static String translate(String sql) {
        Matcher top = TOP.matcher(sql);
        if (top.matches()) {
            return "SELECT " + top.group(2) + " LIMIT " + top.group(1);
        }
        String stmt = sql;
        boolean guarded = false;
        Matcher guard = GUARD.matcher(stmt);
        if (guard.matches()) {
            stmt = guard.group(2);
            guarded = true;
        }
        if (!DDL.matcher(stmt).find()) {
            return stmt;
        }
        Matcher addList = ADD_LIST.matcher(stmt);
        if (addList.matches()) {
            stmt = addList.group(1) + " " + addList.group(2).trim();
        }
        if (guarded) {
            stmt = CREATE.matcher(stmt).replaceFirst("CREATE $1 IF NOT EXISTS ");
            stmt = ADD_COLUMN.matcher(stmt).replaceFirst("$1 COLUMN IF NOT EXISTS ");
        }
        stmt = ALTER_COLUMN.matcher(stmt).replaceAll("ALTER COLUMN $1 TYPE ");
        stmt = NCLOB.matcher(stmt).replaceAll("TEXT");
        return DATETIME.matcher(stmt).replaceAll("TIMESTAMP");
    }
}
