/*
 * Flattens a bill's field metadata into unlinked tree nodes for a field picker. Each entry type
 * that owns a field gets one node, and each field gets one node pointing to its entry, or to an
 * empty parent id for header fields. StateHelper later links the nodes by these parent ids.
 */
package kd.bd.mpdm.business.state.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 单据字段树节点：单据体一个节点，字段一个节点（单据头字段挂在根下，分录字段挂在其单据体下）。
 */
public class BillFieldEntityHelper {

    /**
     * 平铺的字段节点：节点标识为字段标识，父节点标识为所在单据体标识（单据头字段为空串）。
     */
    public static List<TreeNode> buildFldCalTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        // LinkedHashMap keeps entries in the order their first field is met and creates only one
        // node per entry, however many fields it has.
        Map<String, TreeNode> entryNodes = new LinkedHashMap<>(16);
        List<TreeNode> fieldNodes = new ArrayList<>(64);
        for (Map.Entry<String, IDataEntityProperty> field : mainType.getAllFields().entrySet()) {
            IDataEntityProperty property = field.getValue();
            String parentId = "";
            Object parent = property.getParent();
            // Fields whose parent is not an EntryType keep the parent id "".
            if (parent instanceof EntryType) {
                EntryType entryType = (EntryType) parent;
                parentId = entryType.getName();
                if (!entryNodes.containsKey(parentId)) {
                    // Entry nodes get parent id "", the same as header fields.
                    entryNodes.put(parentId, new TreeNode("", parentId, text(entryType.getDisplayName(), parentId)));
                }
            }
            fieldNodes.add(new TreeNode(parentId, field.getKey(), text(property.getDisplayName(), field.getKey())));
        }
        // Entry nodes come first, then all field nodes in metadata order.
        List<TreeNode> nodes = new ArrayList<>(entryNodes.values());
        nodes.addAll(fieldNodes);
        return nodes;
    }

    private static String text(Object displayName, String name) {
        // Falls back to the key when no display name is set.
        return displayName == null ? name : displayName.toString();
    }
}
