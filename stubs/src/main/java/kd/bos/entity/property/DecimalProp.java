// Stand-in for the platform's kd.bos.entity.property.DecimalProp: a decimal field (default 0) with its scale.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private int scale = 10;

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class, BigDecimal.ZERO);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
