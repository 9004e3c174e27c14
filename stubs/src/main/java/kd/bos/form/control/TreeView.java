// Stand-in for the platform's kd.bos.form.control.TreeView: a tree of nodes; a node click goes to the tree node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!treeNodeClickListeners.contains(listener)) {
            treeNodeClickListeners.add(listener);
        }
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        record("nodes", nodes.size());
    }

    public void deleteAllNodes() {
        nodes.clear();
        record("nodes", 0);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void setRootVisible(boolean visible) {
        record("rootVisible", visible);
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
        record("focusNode", focusNodeId);
    }

    public void showNode(String nodeId) {
        record("showNode", nodeId);
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    /** A node is clicked: the tree node click listeners hear it. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        focusNodeId = nodeId;
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }
}
