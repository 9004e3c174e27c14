// Stand-in for the platform's kd.bos.list.plugin.StandardTreeListPlugin: the base of standard tree list plugins. A node
// that is expanded gets, unless a plugin handed its children, the list entity's rows whose "parent" is that node (the root's:
// rows without a parent), in the order that the tree model's query parameter "order" names.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        if (e.getChildNodes() != null || !(getView() instanceof ListView) || getTreeModel() == null) {
            return;
        }
        String nodeId = String.valueOf(e.getNodeId());
        boolean root = nodeId.equals(getTreeModel().getRoot().getId());
        Object order = getTreeModel().getQueryParas().get("order");
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(((ListView) getView()).getBillFormId(), "id,number,name,parent",
                new QFilter[0], order == null ? null : order.toString())) {
            Object parent = row.get("parent");
            String parentId = parent instanceof DynamicObject ? String.valueOf(((DynamicObject) parent).getPkValue())
                    : parent == null || "0".equals(parent.toString()) ? null : parent.toString();
            if (root ? parentId == null : nodeId.equals(parentId)) {
                String name = row.getString("name");
                children.add(new TreeNode(nodeId, String.valueOf(row.getPkValue()),
                        name == null || name.isEmpty() ? row.getString("number") : name));
            }
        }
        e.setChildNodes(children);
    }
}
