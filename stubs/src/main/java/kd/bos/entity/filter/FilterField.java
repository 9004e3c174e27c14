// Stand-in for the platform's kd.bos.entity.filter.FilterField: the field behind a filter column (its property and reference target).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class FilterField {
    private final IDataEntityProperty srcFieldProp;
    private final List<CompareType> compareTypes = new ArrayList<>();

    public FilterField(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    /** The entity a reference field points to, else null. */
    public String getRefEntityId() {
        if (srcFieldProp instanceof DynamicComplexProperty && ((DynamicComplexProperty) srcFieldProp).getComplexType() != null) {
            return ((DynamicComplexProperty) srcFieldProp).getComplexType().getName();
        }
        return null;
    }

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }
}
