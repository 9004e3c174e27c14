/*
 * Builds the state-rule field tree. A bill root, opened by default, holds the header fields and
 * entry nodes, and each entry node holds its own fields. The tree is built by matching each flat
 * node's parent id to another node's id.
 */
package kd.bd.mpdm.business.state.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 状态规则的单据字段树：根节点为单据，其下为单据头字段与各单据体及其字段。
 */
public class StateHelper {

    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        TreeNode billNode = new TreeNode("", mainType.getName(),
                mainType.getDisplayName() == null ? mainType.getName() : mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        List<TreeNode> nodes = BillFieldEntityHelper.buildFldCalTreeNodes(parameter);
        // Maps node id to node so each parent can be found by id.
        Map<String, TreeNode> nodeMap = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            nodeMap.put(node.getId(), node);
        }
        for (TreeNode node : nodes) {
            // A parent id with no matching node, as with "" for header fields and entries, sends
            // the node under the bill root instead.
            TreeNode parent = nodeMap.get(node.getParentid());
            if (parent == null) {
                // The parent id is rewritten to the root's id so it agrees with the node's new
                // position.
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parent.addChild(node);
            }
        }
        return billNode;
    }
}
