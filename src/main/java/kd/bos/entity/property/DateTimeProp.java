package kd.bos.entity.property;

import java.util.Date;

/**
 * A date and time field.
 */
public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name, Date.class);
    }
}
