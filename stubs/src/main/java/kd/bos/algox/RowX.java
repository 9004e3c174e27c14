// Stand-in for the platform's kd.bos.algox.RowX: one row of a DataSetX, a plain value array.
package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
