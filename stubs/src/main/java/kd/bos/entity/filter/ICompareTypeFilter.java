// Stand-in for the platform's contract of a filter compare type that names its own class (CompareTypeField.setClassName):
// no line of the parts names the platform's interface, so the stand-in's filter panel asks such a class through this one
// for the column's filter.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public interface ICompareTypeFilter {
    /** The filter the compare type makes on the field. */
    QFilter getQFilter(String fieldName);
}
