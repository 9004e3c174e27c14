// Stand-in for the platform's kd.bos.filter.CommonDateFilterColumn: a date column of a list's common filter area. Its
// choices start with the field's own compare types; a value that names one with a class of its own filters through that
// class (kd.bos.entity.filter.ICompareTypeFilter).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.CompareTypeField;
import kd.bos.entity.filter.ICompareTypeFilter;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.field.ComboItem;

public class CommonDateFilterColumn extends CommonFilterColumn {
    private boolean itemsBuilt;

    @Override
    public List<ComboItem> getComboItems() {
        List<ComboItem> items = super.getComboItems();
        if (!itemsBuilt) {
            itemsBuilt = true;
            for (CompareTypeField type : compareTypes()) {
                items.add(new ComboItem(type.getName(), type.getId()));
            }
        }
        return items;
    }

    @Override
    public Object getDefaultFilter() {
        for (CompareTypeField type : compareTypes()) {
            if (type.getClassName() != null && String.valueOf(getDefaultValue()).equals(type.getId())) {
                return ((ICompareTypeFilter) host.Registry.create(type.getClassName())).getQFilter(getFieldName());
            }
        }
        return null;
    }

    private List<CompareTypeField> compareTypes() {
        Object prop = getFilterField().getSrcFieldProp();
        return prop instanceof DateTimeProp && ((DateTimeProp) prop).getCompareTypeConfig() != null
                ? ((DateTimeProp) prop).getCompareTypeConfig().getCompareTypeFields() : new ArrayList<CompareTypeField>();
    }
}
