// Stand-in for the platform's kd.bos.entity.property.ComboProp: a drop-down field and its items (none are known here).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name, String.class, null);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
