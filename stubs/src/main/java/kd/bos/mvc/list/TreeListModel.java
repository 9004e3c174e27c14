// Stand-in for the platform's kd.bos.mvc.list.TreeListModel: the tree of a tree list: its root, current node and query params.
package kd.bos.mvc.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {
    /** A tree list starts with the platform's root node ("all"), under which the plugins hang their nodes. */
    private TreeNode root = new TreeNode("", "8609760E-EF83-4775-A9FF-CCDEC7C0B689", "全部");
    private Object currentNodeId;
    private final Map<String, Object> queryParas = new LinkedHashMap<>();

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
