// Stand-in for the platform's kd.bos.entity.property.BooleanProp: a check box field (default false).
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name, Boolean.class, Boolean.FALSE);
    }
}
