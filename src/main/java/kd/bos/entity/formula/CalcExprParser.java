package kd.bos.entity.formula;

/**
 * Evaluates parsed expressions.
 */
public class CalcExprParser {
    private CalcExprParser() {
    }

    /**
     * The value of the expression on the parameter's active row: for a filter, a Boolean, or null
     * when it cannot be decided.
     */
    public static Object getExpressionValue(ExpressionParameter parameter) {
        throw new UnsupportedOperationException("CalcExprParser.getExpressionValue: no expression engine yet");
    }
}
