package kd.bos.entity.formula;

/**
 * A parsed expression, as an {@link ExpressionParameter} holds it.
 */
public interface BOSExpression {
    /**
     * Why the text could not be parsed; null or blank when it was parsed.
     */
    String getErrMessage();
}
