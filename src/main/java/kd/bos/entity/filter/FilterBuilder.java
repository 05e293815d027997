package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.MemberVarParser;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Renders a filter condition on an entity's fields two ways: as expression text for
 * evaluating rows in memory, and as a QFilter for the database.
 * <p>
 * The text is a JEXL script over the field keys as given (dotted for a reference's field), the
 * filter rows joined left to right: {@code (qty > 5B && name == 'a') || price == null}. Values are
 * typed by the field: a number is a BigDecimal literal ({@code 5.5B}), a date its milliseconds
 * ({@code 1700000000000L}), text a single-quoted string in which a backslash and a quote are
 * escaped with a backslash. Line breaks are not escaped: a value holding one cannot be parsed, and
 * the caller reports it as a value with special characters.
 * <p>
 * The QFilter names each field by its full key, "entry.field" for an entry's field and
 * "entry.subentry.field" for a sub-entry's, as a query on the main entity names them.
 */
public class FilterBuilder {
    private final MainEntityType mainType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType mainType, FilterCondition condition) {
        this.mainType = mainType;
        this.condition = condition;
    }

    /**
     * The condition as expression text; the first element is the whole condition, empty when
     * there are no filter rows.
     */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        List<EntryFilterItemInfo> rows = condition.getFilterRows();
        for (int i = 0; i < rows.size(); i++) {
            EntryFilterItemInfo row = rows.get(i);
            if (i > 1) {
                script.insert(0, '(').append(')');
            }
            if (i > 0) {
                script.append(isOr(row) ? " || " : " && ");
            }
            script.append(itemScript(row));
        }
        return new String[] { script.toString() };
    }

    /**
     * Builds the QFilter that getQFilter returns; null when there are no filter rows.
     */
    public void buildFilter() {
        qFilter = null;
        for (EntryFilterItemInfo row : condition.getFilterRows()) {
            QFilter filter = itemFilter(row);
            if (qFilter == null) {
                qFilter = filter;
            } else if (isOr(row)) {
                qFilter.or(filter);
            } else {
                qFilter.and(filter);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private String itemScript(EntryFilterItemInfo row) {
        String key = row.getFieldName();
        List<Object> values = typedValues(row);
        Object value = values.isEmpty() ? null : values.get(0);
        String cp = compareType(row);
        switch (cp) {
        case EntryFilterItemInfo.EQUAL:
            return key + " == " + literal(value);
        case EntryFilterItemInfo.NOT_EQUAL:
            return key + " != " + literal(value);
        case EntryFilterItemInfo.GREATER:
        case EntryFilterItemInfo.GREATER_EQUAL:
        case EntryFilterItemInfo.LESS:
        case EntryFilterItemInfo.LESS_EQUAL:
            // An empty field matches no order comparison, as in SQL.
            return "(" + key + " != null && " + key + " " + cp + " " + literal(value) + ")";
        case EntryFilterItemInfo.LIKE:
            return key + " =~ " + quote("(?s).*" + Pattern.quote(String.valueOf(value)) + ".*");
        case EntryFilterItemInfo.IN:
            List<String> equals = new ArrayList<>(values.size());
            for (Object item : values) {
                equals.add(key + " == " + literal(item));
            }
            return equals.isEmpty() ? "false" : "(" + String.join(" || ", equals) + ")";
        case EntryFilterItemInfo.IS_NULL:
            return key + " == null";
        default:
            return key + " != null";
        }
    }

    private QFilter itemFilter(EntryFilterItemInfo row) {
        String property = fullKey(row.getFieldName());
        List<Object> values = typedValues(row);
        Object value = values.isEmpty() ? null : values.get(0);
        String cp = compareType(row);
        switch (cp) {
        case EntryFilterItemInfo.LIKE:
            return new QFilter(property, cp, "%" + value + "%");
        case EntryFilterItemInfo.IN:
            return new QFilter(property, cp, values.toArray());
        case EntryFilterItemInfo.IS_NULL:
        case EntryFilterItemInfo.IS_NOT_NULL:
            return new QFilter(property, cp, null);
        case EntryFilterItemInfo.EQUAL:
        case EntryFilterItemInfo.NOT_EQUAL:
            if (value == null) {
                String nullCp = EntryFilterItemInfo.EQUAL.equals(cp) ? EntryFilterItemInfo.IS_NULL
                        : EntryFilterItemInfo.IS_NOT_NULL;
                return new QFilter(property, nullCp, null);
            }
            return new QFilter(property, cp, value);
        default:
            return new QFilter(property, cp, value);
        }
    }

    private static boolean isOr(EntryFilterItemInfo row) {
        return EntryFilterItemInfo.OR.equalsIgnoreCase(row.getLogic());
    }

    private static String compareType(EntryFilterItemInfo row) {
        String cp = row.getCompareType() == null ? "" : row.getCompareType().trim().toLowerCase(Locale.ROOT);
        switch (cp) {
        case EntryFilterItemInfo.EQUAL:
        case EntryFilterItemInfo.NOT_EQUAL:
        case EntryFilterItemInfo.GREATER:
        case EntryFilterItemInfo.GREATER_EQUAL:
        case EntryFilterItemInfo.LESS:
        case EntryFilterItemInfo.LESS_EQUAL:
        case EntryFilterItemInfo.LIKE:
        case EntryFilterItemInfo.IN:
        case EntryFilterItemInfo.IS_NULL:
        case EntryFilterItemInfo.IS_NOT_NULL:
            return cp;
        default:
            throw new KDException("Unknown comparison '" + row.getCompareType() + "' on " + row.getFieldName());
        }
    }

    /**
     * The row's values as the field holds them: numbers as BigDecimal (a number field's text too,
     * when it is a number), a date field's numbers as dates; anything else as given.
     */
    private List<Object> typedValues(EntryFilterItemInfo row) {
        List<DynamicProperty> path = MemberVarParser.findPropertys(mainType, row.getFieldName(), true);
        Class<?> type = path.isEmpty() ? Object.class : path.get(path.size() - 1).getPropertyType();
        List<Object> values = new ArrayList<>();
        if (row.getValues() == null) {
            return values;
        }
        for (Object value : row.getValues()) {
            if (value instanceof Number && Date.class.isAssignableFrom(type)) {
                value = new Date(((Number) value).longValue());
            } else if (value instanceof Number || value instanceof String && Number.class.isAssignableFrom(type)) {
                try {
                    value = new BigDecimal(value.toString().trim());
                } catch (NumberFormatException e) {
                    // Not a number: compared as the text it is.
                }
            }
            values.add(value);
        }
        return values;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString() + "B";
        }
        if (value instanceof Date) {
            return ((Date) value).getTime() + "L";
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        return quote(value.toString());
    }

    private static String quote(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * The key as a query on the main entity names it: each property prefixed by its entry (and
     * the entry's parent entry for a sub-entry), the pieces joined by dots.
     */
    private String fullKey(String key) {
        List<DynamicProperty> path = MemberVarParser.findPropertys(mainType, key, true);
        if (path.isEmpty()) {
            return key;
        }
        List<String> keys = new ArrayList<>(path.size());
        for (DynamicProperty property : path) {
            IDataEntityType owner = property.getParent();
            if (owner instanceof SubEntryType) {
                keys.add(owner.getParent().getName() + "." + owner.getName() + "." + property.getName());
            } else if (owner instanceof EntryType) {
                keys.add(owner.getName() + "." + property.getName());
            } else {
                keys.add(property.getName());
            }
        }
        return String.join(".", keys);
    }
}
