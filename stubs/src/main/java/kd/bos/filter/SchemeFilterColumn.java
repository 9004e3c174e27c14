// Stand-in for the platform's kd.bos.filter.SchemeFilterColumn: a column of a list's filter scheme, with its compare choices.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareType;

public class SchemeFilterColumn extends FilterColumn {
    private List<CompareType> compareTypes = new ArrayList<>();

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }
}
