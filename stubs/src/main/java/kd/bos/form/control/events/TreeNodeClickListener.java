// Stand-in for the platform's kd.bos.form.control.events.TreeNodeClickListener: hears tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);
}
