package kd.bos.entity.formula;

/**
 * Evaluates parsed expressions.
 */
public class CalcExprParser {
    private CalcExprParser() {
    }

    /**
     * The value of the expression on the parameter's active row: for a filter, a Boolean, or null
     * when it cannot be decided (the text did not parse, a key names no field, or a value does not
     * fit the comparison).
     */
    public static Object getExpressionValue(ExpressionParameter parameter) {
        return parameter.evaluate();
    }
}
