// Stand-in for the platform's kd.bos.list.plugin.AbstractTreeListPlugin: the base of tree list plugins (tree building and node events).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeListModel getTreeModel() {
        return getView() instanceof ListView ? ((ListView) getView()).getTreeModel() : null;
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void search(SearchEnterEvent e) {
    }
}
