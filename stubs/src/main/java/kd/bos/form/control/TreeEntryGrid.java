// Stand-in for the platform's kd.bos.form.control.TreeEntryGrid: a tree entry grid (expand/collapse recorded only).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void expand(int row) {
        record("expand", row);
    }

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }
}
