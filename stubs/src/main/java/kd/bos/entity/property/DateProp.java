// Stand-in for the platform's kd.bos.entity.property.DateProp: a date field.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateProp() {
    }

    public DateProp(String name) {
        super(name, Date.class, null);
    }
}
