// Stand-in for the platform's kd.bos.list.IListColumn: a column of a bill list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
}
