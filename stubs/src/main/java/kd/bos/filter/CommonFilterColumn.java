// Stand-in for the platform's kd.bos.filter.CommonFilterColumn: a column of a list's common filter area.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
