// Stand-in for the platform's kd.bos.entity.property.DateTimeProp: a date-time field with its filter compare types.
package kd.bos.entity.property;

import kd.bos.entity.CompareTypeConfig;

public class DateTimeProp extends DateProp {
    private static final long serialVersionUID = 1L;
    private CompareTypeConfig compareTypeConfig;

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name);
    }

    public CompareTypeConfig getCompareTypeConfig() {
        return compareTypeConfig;
    }

    public void setCompareTypeConfig(CompareTypeConfig compareTypeConfig) {
        this.compareTypeConfig = compareTypeConfig;
    }
}
