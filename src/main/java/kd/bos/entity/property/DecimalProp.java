/*
 * A form field typed as BigDecimal, inheriting FieldProp's default-value and write behaviour.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

/**
 * A decimal number field.
 */
public class DecimalProp extends FieldProp {

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class);
    }
}
