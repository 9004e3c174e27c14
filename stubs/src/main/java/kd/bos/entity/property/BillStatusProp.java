// Stand-in for the platform's kd.bos.entity.property.BillStatusProp: a bill's status field.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    private static final long serialVersionUID = 1L;

    public BillStatusProp() {
    }

    public BillStatusProp(String name) {
        super(name);
    }
}
