// Stand-in for the platform's kd.bos.entity.BillEntityType: the type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /** The bill type field, when the bill has one. */
    public String getBillType() {
        return getProperty("billtype") == null ? null : "billtype";
    }
}
