// Stand-in for the platform's kd.bos.form.field.ComboEdit: a drop-down field whose items plugins set (see Control for the line of inheritance).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends QtyEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        record("comboItems", comboItems);
    }
}
