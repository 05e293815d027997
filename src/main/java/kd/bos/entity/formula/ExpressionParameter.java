package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An expression parsed once, with the row (and its index) it is evaluated on next.
 */
public class ExpressionParameter {

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        throw new UnsupportedOperationException("ExpressionParameter: no expression engine yet");
    }

    public BOSExpression getBOSExpression() {
        throw new UnsupportedOperationException("ExpressionParameter.getBOSExpression: no expression engine yet");
    }

    public void setActiveRow(DynamicObject row) {
        throw new UnsupportedOperationException("ExpressionParameter.setActiveRow: no expression engine yet");
    }

    public void setRowIndex(int rowIndex) {
        throw new UnsupportedOperationException("ExpressionParameter.setRowIndex: no expression engine yet");
    }
}
