package kd.bos.entity.formula;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * An expression parsed once, with the row it is evaluated on next. The text is a
 * JEXL script whose variables are field keys, dotted for a reference's field ("material.name");
 * they are read from the active row through the row data model, a localized text as the current
 * language's text and a date as its milliseconds. The engine is strict: a key that names no field,
 * or a null in arithmetic, stops the evaluation.
 */
public class ExpressionParameter {
    private static final JexlEngine ENGINE = new JexlBuilder().strict(true).silent(false).cache(256).create();

    private final RowDataModel rowDataModel;
    private final Set<String> variables = new HashSet<>();
    private final BOSExpression expression;
    private JexlScript script;

    private final JexlContext context = new JexlContext() {
        @Override
        public Object get(String name) {
            OutValue<Object> value = new OutValue<>();
            if (!variables.contains(name) || !rowDataModel.tryGetValue(name, value)) {
                return null;
            }
            Object item = value.get();
            if (item instanceof OrmLocaleValue) {
                return ((OrmLocaleValue) item).getLocaleValue();
            }
            return item instanceof Date ? ((Date) item).getTime() : item;
        }

        @Override
        public boolean has(String name) {
            return variables.contains(name) && rowDataModel.tryGetValue(name, new OutValue<>());
        }

        @Override
        public void set(String name, Object value) {
            throw new UnsupportedOperationException("An expression on a row cannot set " + name);
        }
    };

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
        String errMessage = null;
        try {
            script = ENGINE.createScript(expression);
            // Only the keys the script names are variables, the dotted ones whole, so that
            // "material.name" is read as one key and not as "name" of the object "material".
            for (List<String> names : script.getVariables()) {
                variables.add(String.join(".", names));
            }
        } catch (JexlException e) {
            errMessage = e.getMessage();
        }
        String message = errMessage;
        this.expression = () -> message;
    }

    public BOSExpression getBOSExpression() {
        return expression;
    }

    public void setActiveRow(DynamicObject row) {
        rowDataModel.setRowContext(row);
    }

    /**
     * Takes the active row's index in its entry; the script does not use it, as every key is read
     * from the active row itself.
     */
    public void setRowIndex(int rowIndex) {
    }

    /**
     * The script's value on the active row; null when it did not parse or cannot be evaluated.
     */
    Object evaluate() {
        if (script == null) {
            return null;
        }
        try {
            return script.execute(context);
        } catch (JexlException e) {
            return null;
        }
    }
}
