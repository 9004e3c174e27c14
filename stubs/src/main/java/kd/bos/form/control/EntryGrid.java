// Stand-in for the platform's kd.bos.form.control.EntryGrid: the grid of an entry of the model (see Control for the line of inheritance).
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    public String getEntryKey() {
        return key;
    }

    public void setRowLock(boolean lock, int[] rows) {
        record("rowLock" + (lock ? "" : "Off"), java.util.Arrays.toString(rows));
    }
}
