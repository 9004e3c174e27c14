// Stand-in for the platform's kd.bos.mvc.list.ListView: the view of a bill list (and tree list): its plugins build the filter
// panel and the filters, the list shows the bills of the store that pass them, and operations run on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    /** The page cache key of a base data tree list's create-org filter, which starts on the user's current org. */
    private static final String CREATE_ORG = "createOrg";
    private final String billFormId;
    private final TreeListModel treeModel = new TreeListModel();
    private final List<DynamicObject> rows = new ArrayList<>();
    private FilterContainerInitArgs filterPanel;

    public ListView(FormShowParameter showParameter) {
        super(showParameter);
        String bill = showParameter instanceof ListShowParameter ? ((ListShowParameter) showParameter).getBillFormId() : null;
        this.billFormId = bill == null ? showParameter.getFormId() : bill;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public String getEntityId() {
        return billFormId;
    }

    public IListView getListModel() {
        return this;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    /**
     * The list's plugins build the columns and (tree lists) the tree, then the data is created, then the filter panel;
     * then the list binds.
     */
    @Override
    protected void loadData() {
        FilterContainerInitArgs filterInit = new FilterContainerInitArgs(this);
        // the list's columns: the fields its metadata declares ("fields"), an entry's field by its own key
        List<IListColumn> listColumns = new ArrayList<>();
        com.alibaba.fastjson.JSONObject meta = kd.bos.entity.EntityMetadataCache.metaOf(billFormId);
        if (meta != null && meta.getJSONArray("fields") != null) {
            for (Object field : meta.getJSONArray("fields")) {
                String key = String.valueOf(field).substring(String.valueOf(field).lastIndexOf('.') + 1);
                listColumns.add(() -> key);
            }
        }
        int declaredColumns = listColumns.size();
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(this, listColumns);
        if ("bos_list".equals(getModel().getDataEntityType().getName())
                && kd.bos.entity.EntityMetadataCache.getDataEntityType(billFormId) instanceof kd.bos.entity.BasedataEntityType
                && getPageCache().get(CREATE_ORG) == null) {
            getPageCache().put(CREATE_ORG, String.valueOf(RequestContext.get().getOrgId())); // a basedata list's creating org
        }
        EventObject event = new EventObject(this);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(columns);
            }
            if (plugin instanceof AbstractTreeListPlugin) {
                if (getPageCache().get(CREATE_ORG) == null) {
                    getPageCache().put(CREATE_ORG, String.valueOf(RequestContext.get().getOrgId()));
                }
                ((AbstractTreeListPlugin) plugin).initializeTree(event);
                ((AbstractTreeListPlugin) plugin).initTreeToolbar(event);
            }
        }
        TreeView tree = getControls().get("treeview") instanceof TreeView ? (TreeView) getControls().get("treeview") : null;
        if (tree != null) {
            for (TreeNode node : tree.getNodes()) {
                show("tree: " + render(node));
            }
        }
        if (listColumns.size() != declaredColumns) { // the plugins changed the columns
            StringBuilder keys = new StringBuilder("columns:");
            for (IListColumn column : listColumns) {
                keys.append(' ').append(column.getListFieldKey());
            }
            show(keys.toString());
        }
        super.loadData();
        for (IFormPlugin plugin : plugins) { // the filter panel after the data, as the platform raises them
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(filterInit);
            }
        }
        filterPanel = filterInit;
        if ((tree == null || tree.getNodes().isEmpty()) && treeModel.getRoot() != null && treeModel.getRoot().getChildren() != null
                && !treeModel.getRoot().getChildren().isEmpty()) {
            show("tree: " + render(treeModel.getRoot())); // nodes the plugins hung on the model's root
        }
    }

    /** A node as text: its text, then its children in brackets. */
    private static String render(TreeNode node) {
        StringBuilder text = new StringBuilder(String.valueOf(node.getText()));
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            text.append(" [");
            for (int i = 0; i < node.getChildren().size(); i++) {
                text.append(i == 0 ? "" : ", ").append(render(node.getChildren().get(i)));
            }
            text.append(']');
        }
        return text.toString();
    }

    @Override
    protected void bindData() {
        super.bindData();
        refresh();
    }

    /** The plugins set the filters (setFilter), then the list shows the bills that pass them. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().allFilters());
        }
        if (filterPanel != null) { // a filter column's value that makes a filter of its own (a date column's compare type class)
            List<kd.bos.filter.FilterColumn> columns = new ArrayList<>(filterPanel.getCommonFilterColumns());
            columns.addAll(filterPanel.getSchemeFilterColumns());
            for (kd.bos.filter.FilterColumn column : columns) {
                Object own = column.getDefaultFilter();
                if (own instanceof QFilter) {
                    filters.add((QFilter) own);
                }
            }
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        List<QFilter> all = event.getMergeQFilters();
        if (getBillList().getQueryFilterParameter() != null) {
            all.addAll(getBillList().getQueryFilterParameter().getQFilters());
        }
        if (getPageCache().get(CREATE_ORG) != null
                && kd.bos.entity.EntityMetadataCache.getDataEntityType(billFormId) instanceof kd.bos.entity.BasedataEntityType) {
            // a base data list shows the rows of its org and the shared ones
            all.add(kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(billFormId,
                    Long.valueOf(getPageCache().get(CREATE_ORG))));
        }
        rows.clear();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billFormId, "id", all.toArray(new QFilter[0]), event.getOrderBy())) {
            rows.add(bill);
        }
        StringBuilder line = new StringBuilder("list " + billFormId + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size() && i < 20; i++) {
            line.append(i == 0 ? ": " : ", ").append(label(rows.get(i)));
        }
        show(line.toString());
    }

    private static String label(DynamicObject bill) {
        String number = bill.getString("billno");
        if (number == null || number.isEmpty()) {
            number = bill.getString("number");
        }
        return bill.getPkValue() + (number == null || number.isEmpty() ? "" : " " + number);
    }

    /** A person selects rows of the list by bill id. */
    public void select(List<Object> pks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (DynamicObject bill : rows) {
                if (String.valueOf(bill.getPkValue()).equals(String.valueOf(pk))) {
                    row.setBillNo(bill.getString("billno"));
                    row.setBillStatus(bill.getString("billstatus"));
                    row.setRowKey(rows.indexOf(bill));
                }
            }
            selected.add(row);
        }
        getBillList().setSelectedRows(selected);
        if (getFormShowParameter() instanceof ListShowParameter && ((ListShowParameter) getFormShowParameter()).isLookUp()) {
            returnDataToParent(selected); // a selection list hands its rows to the form that opened it
        }
    }

    /** A person selects entry rows of the listed bills (a list that shows an entry): each row by its entry id. */
    public void selectEntries(String entry, List<Object> entryPks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pk : entryPks) {
            for (DynamicObject bill : rows) {
                for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry)) {
                    if (String.valueOf(entryRow.getPkValue()).equals(String.valueOf(pk))) {
                        ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
                        row.setBillNo(bill.getString("billno"));
                        row.setBillStatus(bill.getString("billstatus"));
                        row.setEntryEntityKey(entry);
                        row.setEntryPrimaryKeyValue(entryRow.getPkValue());
                        row.setRowKey(rows.indexOf(bill));
                        selected.add(row);
                    }
                }
            }
        }
        getBillList().setSelectedRows(selected);
    }

    /** A person clicks a hyperlink cell of a row: billListHyperLinkClick on the list plugins; unless cancelled the bill opens. */
    public void hyperLinkClick(String fieldName, int row) {
        if (row < 0 || row >= rows.size()) {
            return;
        }
        Object pk = rows.get(row).getPkValue();
        ListSelectedRow current = new ListSelectedRow(pk);
        current.setBillNo(rows.get(row).getString("billno"));
        for (ListSelectedRow picked : getSelectedRows()) {
            // on a list that shows an entry, the clicked row is the entry row selected under that bill
            if (String.valueOf(pk).equals(String.valueOf(picked.getPrimaryKeyValue())) && picked.getEntryPrimaryKeyValue() != null) {
                current.setEntryEntityKey(picked.getEntryEntityKey());
                current.setEntryPrimaryKeyValue(picked.getEntryPrimaryKeyValue());
                break;
            }
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, new BillListHyperLinkClickEvent(getBillList(), fieldName, row, current));
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(billFormId);
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.VIEW);
            showForm(bill);
        }
    }

    /** A person clicks a node of the list's tree: the tree list plugins hear it, then the list refreshes. */
    public void treeNodeClick(String nodeId) {
        TreeView tree = getControl("treeview");
        tree.treeNodeClick(null, nodeId);
        treeModel.setCurrentNodeId(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(tree, null, nodeId);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractTreeListPlugin && !tree.getTreeNodeClickListeners().contains(plugin)) {
                ((AbstractTreeListPlugin) plugin).treeNodeClick(event);
            }
        }
        refresh();
    }

    /** A person expands a node of the list's tree: the tree list plugins hand its children (refreshNode), which show under it. */
    public void expandNode(String nodeId) {
        kd.bos.form.control.events.RefreshNodeEvent event = new kd.bos.form.control.events.RefreshNodeEvent(treeModel, nodeId);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).refreshNode(event);
            }
        }
        TreeNode known = treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId);
        TreeNode node = known == null ? new TreeNode(null, nodeId, nodeId) : known;
        node.setChildren(event.getChildNodes()); // the node holds the children it showed
        show("tree: " + render(node));
    }

    /** A selection list closes with its picked rows as the data returned to the form that opened it. */
    @Override
    public void close() {
        if (getReturnData() == null && showParameter instanceof ListShowParameter
                && ((ListShowParameter) showParameter).isLookUp() && !getSelectedRows().isEmpty()) {
            returnDataToParent(getSelectedRows());
        }
        super.close();
    }

    /** A person enters text in the tree's search box and presses Enter: the tree list plugins search. */
    public void search(String text) {
        TreeView tree = getControl("treeview");
        String focus = tree.getFocusNodeId();
        SearchEnterEvent event = new SearchEnterEvent(tree, text);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).search(event);
            }
        }
        if (tree.getFocusNodeId() != null && !tree.getFocusNodeId().equals(focus)) {
            show("tree: focus on " + tree.getFocusNodeId());
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return getSelectedRows();
    }

    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option, ListSelectedRowCollection selected) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return new OperationResult();
        }
        Object[] pks = selected.getPrimaryKeyValues();
        if (pks.length == 0 || "close".equals(operateKey)) {
            return super.runOperation(operateKey, option, selected);
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, billFormId, pks, option);
        refresh();
        return result;
    }
}
