// Stand-in for the platform's kd.bos.form.control.events.RefreshNodeEvent: a tree node asks for its children.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class RefreshNodeEvent extends java.util.EventObject {
    private Object nodeId;
    private List<TreeNode> childNodes;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<TreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<TreeNode> childNodes) {
        this.childNodes = childNodes;
    }
}
