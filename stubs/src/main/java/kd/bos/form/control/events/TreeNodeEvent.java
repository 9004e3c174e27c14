// Stand-in for the platform's kd.bos.form.control.events.TreeNodeEvent: a tree node clicked.
package kd.bos.form.control.events;

public class TreeNodeEvent extends java.util.EventObject {
    private Object parentNodeId;
    private Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
