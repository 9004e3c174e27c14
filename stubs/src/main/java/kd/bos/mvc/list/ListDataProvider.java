// Stand-in for the platform's kd.bos.mvc.list.ListDataProvider: supplies a list's rows; plugins override its choices.
package kd.bos.mvc.list;

public class ListDataProvider {
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }
}
