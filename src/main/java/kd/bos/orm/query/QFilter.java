package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A condition on an entity's data: a property, a comparison ("=", "in", ...) and a value, to
 * which further filters are joined by AND or OR. The joined filters apply left to right:
 * {@code a.and(b).or(c)} means {@code (a AND b) OR c}. and/or change this filter and return it.
 */
public class QFilter {
    public static final String AND = "AND";
    public static final String OR = "OR";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(AND, filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(OR, filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The filters joined to this one, in the order they were joined.
     */
    public List<QFilterNest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    /**
     * Reads like the condition, for example {@code (billno = 'B1' AND qty > 0) OR id in [1, 2]}.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp).append(' ').append(valueText(value));
        String lastOp = null;
        for (QFilterNest nest : nests) {
            if (lastOp != null && !lastOp.equals(nest.getOp())) {
                text.insert(0, '(').append(')');
            }
            String nested = String.valueOf(nest.getFilter());
            if (nest.getFilter() != null && !nest.getFilter().nests.isEmpty()) {
                nested = "(" + nested + ")";
            }
            text.append(' ').append(nest.getOp()).append(' ').append(nested);
            lastOp = nest.getOp();
        }
        return text.toString();
    }

    private static String valueText(Object value) {
        if (value instanceof String) {
            return "'" + value + "'";
        }
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        return String.valueOf(value);
    }

    /**
     * A filter joined to another one, and how: {@link QFilter#AND} or {@link QFilter#OR}.
     */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
