// Stand-in for the platform's kd.bos.filter.CommonDateFilterColumn: a date column of a list's common filter area; a value that names
// one of the field's compare types with a class of its own filters through that class (kd.bos.entity.filter.ICompareTypeFilter).
package kd.bos.filter;

import kd.bos.entity.CompareTypeField;
import kd.bos.entity.filter.ICompareTypeFilter;
import kd.bos.entity.property.DateTimeProp;

public class CommonDateFilterColumn extends CommonFilterColumn {

    @Override
    public Object getDefaultFilter() {
        Object prop = getFilterField().getSrcFieldProp();
        if (getDefaultValue() == null || !(prop instanceof DateTimeProp) || ((DateTimeProp) prop).getCompareTypeConfig() == null) {
            return null;
        }
        for (CompareTypeField type : ((DateTimeProp) prop).getCompareTypeConfig().getCompareTypeFields()) {
            if (type.getClassName() != null && String.valueOf(getDefaultValue()).equals(type.getId())) {
                return ((ICompareTypeFilter) host.Registry.create(type.getClassName())).getQFilter(getFieldName());
            }
        }
        return null;
    }
}
