/*
 * Drives a tree-and-list page for mpdm_transactout records: the tree is filled with business-type
 * nodes, and clicking a node filters the bill list by that type. After every list operation the
 * tree is rebuilt, and the "fault" operation runs checks before setting the isfault flag on the
 * one selected record. When another record of the same creation organization and transaction type
 * already carries the flag, the user is asked to confirm, and confirmCallBack moves the flag by
 * clearing it on the others. Both the fault path and the callback read the grid's current
 * selection, so the same single row must still be selected when the prompt is answered.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.mftorder.helper.BizTypeHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 委外事务类型
 *
 */
public class TransactionOutPlugin extends StandardTreeListPlugin implements TreeNodeClickListener {

    /**
     * 单据标识
     */
    public static final String MPDM_TRANSACTOUT = "mpdm_transactout";

    /**
     * 列表控件标识
     */
    public static final String KEY_BILLLISTAP = "billlistap";

    /**
     * Property keys used both to read the loaded record and to build the filters that find other
     * flagged records of the same organization and type.
     */
    public static final String KEY_CREATEORG = "createorg";

    public static final String KEY_ISFAULT = "isfault";

    public static final String KEY_TRANSACTIONTYPE = "transactiontype";

    /**
     * 注册树节点点击监听
     *
     */
    @Override
    public void initialize() {
        super.initialize();

        // Registering this plugin on the "treeview" control makes treeNodeClick run on every node
        // click.
        TreeView tree = this.getControl("treeview");
        tree.addTreeNodeClickListener(this);

    }

    /**
     * 指定创建单据数据事件
     *
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is first filled once the page data exists; afterDoOperation calls initTree
        // again later.
        initTree();
    }

    /**
     * 指定初始化树工具栏事件
     *
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Hides the tree toolbar's new, edit and delete buttons and the search area, leaving the
        // node set to initTree.
        this.getView().setVisible(false, new String[]{"btnnew"});
        this.getView().setVisible(false, new String[]{"btnedit"});
        this.getView().setVisible(false, new String[]{"btndel"});
        this.getView().setVisible(false, new String[]{"searchap"});
    }

    /**
     * 初始化树
     */
    private void initTree() {
        // Each call appends one child under the root for every business type loaded below that
        // is not already a child of the root.
        TreeNode root = this.getTreeModel().getRoot();
        // Business type ids come from BizTypeHelper for the pm_om_purorderbill form, the fixed id
        // and the pm_billtypeparameter entity; only those ids are loaded below.
        List<Long> bizTypeIds = BizTypeHelper
                .getAllBizTypes("pm_om_purorderbill", 970978758402036736L, "pm_billtypeparameter");

        // Of those ids, only business types whose domain is "1" become nodes; an id with any other
        // domain is dropped here.
        QFilter[] filter = new QFilter[]{new QFilter("id", "in", bizTypeIds).and(new QFilter("domain", "=", "1"))};

        DynamicObject[] biztypeInfo = BusinessDataServiceHelper
                .load("bd_biztype", "id,name,number,domain,billentity,billentity.billform", filter);
        for (int i = 0; i < biztypeInfo.length; i++) {
            String bizTypeId = biztypeInfo[i].getString("id");
            // The check by id lets afterDoOperation call initTree after every operation without
            // adding the same node twice; a null child list counts as no children.
            if (root.getChildren() != null
                    && root.getChildren().stream().anyMatch(c -> bizTypeId.equals(c.getId()))) {
                continue;
            }

            // A node's id is the business type id as a string, which treeNodeClick later parses
            // back with Long.valueOf to filter the list.
            TreeNode tr = new TreeNode();
            tr.setParentid(root.getId());
            tr.setText(biztypeInfo[i].getString("name"));
            tr.setId(biztypeInfo[i].getString("id"));
            root.addChild(tr);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeid = (String) evt.getNodeId();

        List<QFilter> filter = new ArrayList<>();
        // One fixed node id shows every record (id <> 0); any other node id is parsed as a long
        // and used as the transactiontype value, so a node id that is not numeric throws
        // NumberFormatException here.
        if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeid)) {
            filter.add(new QFilter(KEY_TRANSACTIONTYPE, "=", Long.valueOf(nodeid)));
        } else {
            filter.add(new QFilter("id", "<>", Long.valueOf("0")));
        }

        BillList list = this.getControl(KEY_BILLLISTAP);
        // The filter replaces the list's query filter and refresh reloads the rows under it; the
        // clicked id is then kept in the page cache under domainid.
        FilterParameter fp = new FilterParameter(filter, "");
        list.setQueryFilterParameter(fp);
        list.refresh();
        this.getPageCache().put("domainid", nodeid);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only the fault operation sets the flag, but the tree is rebuilt after every operation,
        // whatever its key.
        if ("fault".equals(operateKey)) {
            setFaultTansaction();
        }
        initTree();
    }

    /**
     * 设置默认的事务类型
     */
    private void setFaultTansaction() {
        BillList grid = this.getView().getControl(KEY_BILLLISTAP);

        // 获取事选中的行数据
        ListSelectedRowCollection rowCollection = grid.getSelectedRows();
        // Only one default can be set per action, so anything other than exactly one selected row is rejected.
        if (rowCollection.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("设置默认只能单行操作。",
                    "TransactionOutPlugin_0", "bd-mpdm-formplugin", new Object[0]));
        } else {
            ListSelectedRow row = rowCollection.get(0);
            // The record is reloaded by primary key, so the enable and isfault checks use the
            // stored values, not the list columns.
            long id = ((Long) row.getPrimaryKeyValue()).longValue();
            DynamicObject transactInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), MPDM_TRANSACTOUT);
            // An enable value of "0" blocks the action; a record that is already flagged is
            // reported by its number instead of being saved again.
            if ("0".equals(transactInfo.getString("enable"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("禁用状态的事务类型不能设置默认。",
                        "TransactionOutPlugin_1", "bd-mpdm-formplugin", new Object[0]));
            } else {

                if (transactInfo.getBoolean(KEY_ISFAULT)) {
                    this.getView().showErrorNotification(String
                            .format(ResManager.loadKDString("委外事务类型%1$s，已设置为默认，请勿重复操作。",
                                    "TransactionOutPlugin_9", "bd-mpdm-formplugin", new Object[0]),
                                    transactInfo.getString("number")));
                } else {

                    DynamicObject createorgInfo = (DynamicObject) transactInfo.get(KEY_CREATEORG);
                    DynamicObject transactiontypeInfo = (DynamicObject) transactInfo.get(KEY_TRANSACTIONTYPE);
                    // Finds records with the same creation organization and transaction type whose
                    // isfault is "1"; the selected record is not among them, since it was just
                    // found unflagged.
                    QFilter[] filters = new QFilter[]{new QFilter(KEY_CREATEORG, "=", createorgInfo.getPkValue()),
                            new QFilter(KEY_TRANSACTIONTYPE, "=", transactiontypeInfo.getPkValue()),
                            new QFilter(KEY_ISFAULT, "=", "1")};
                    DynamicObject[] cols = BusinessDataServiceHelper.load("mpdm_transactout", "id,number,isfault", filters);
                    // 创建组织+事务类型已有，有默认值，
                    if (cols.length > 0) {
                        // The callback id "confirm" is what confirmCallBack checks for; nothing is
                        // saved until the user answers Yes.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
                        this.getView()
                                .showConfirm(String.format(
                                        ResManager.loadKDString("创建组织（%1$s）已设置默认的%2$s事务类型，是否需要重新设置？",
                                                "TransactionOutPlugin_4", "bd-mpdm-formplugin", new Object[0]),
                                        createorgInfo.getString("name"), transactiontypeInfo.getString("name")),
                                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    } else {
                        // With no other flagged record for this organization and type, the flag is
                        // set and saved directly, with no prompt.
                        transactInfo.set(KEY_ISFAULT, "1");
                        SaveServiceHelper.save(new DynamicObject[]{transactInfo});
                        grid.refresh();
                        this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。",
                                "TransactionOutPlugin_7", "bd-mpdm-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // Any answer other than Yes, or any other callback id, leaves all records unchanged.
        if ("confirm".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            BillList grid = this.getView().getControl(KEY_BILLLISTAP);
            // 获取事选中的行数据
            ListSelectedRowCollection rowCollection = grid.getSelectedRows();
            // Uses the first selected row of the grid, the row checked in setFaultTansaction; the
            // row count is not checked again here.
            ListSelectedRow row = rowCollection.get(0);
            long id = ((Long) row.getPrimaryKeyValue()).longValue();
            DynamicObject transactInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), MPDM_TRANSACTOUT);
            DynamicObject createorgInfo = (DynamicObject) transactInfo.get(KEY_CREATEORG);
            DynamicObject transactiontypeInfo = (DynamicObject) transactInfo.get(KEY_TRANSACTIONTYPE);
            QFilter[] filters = new QFilter[]{new QFilter(KEY_CREATEORG, "=", createorgInfo.getPkValue()),
                    new QFilter(KEY_TRANSACTIONTYPE, "=", transactiontypeInfo.getPkValue()),
                    new QFilter(KEY_ISFAULT, "=", "1")};
            // Example: if record A is flagged for organization X and type T and the user chose B,
            // this query returns A, then A is set to "0" and B to "1". The others are loaded
            // before B is changed.
            DynamicObject[] cols = BusinessDataServiceHelper.load("mpdm_transactout", "id,number,isfault", filters);
            List<DynamicObject> saveList = new ArrayList<>(cols.length);
            for (int i = 0; i < cols.length; i++) {
                DynamicObject info = cols[i];
                info.set("isfault", "0");
                saveList.add(info);
            }

            transactInfo.set("isfault", "1");
            // The selected record and the cleared records are stored in two separate save calls,
            // the selected one first.
            SaveServiceHelper.save(new DynamicObject[]{transactInfo});
            DynamicObject[] saveLi = new DynamicObject[saveList.size()];
            for (int i = 0; i < saveList.size(); i++) {
                saveLi[i] = saveList.get(i);
            }
            SaveServiceHelper.save(saveLi);

            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。",
                    "TransactionOutPlugin_8", "bd-mpdm-formplugin", new Object[0]));

            // The refresh makes the list show the moved flag.
            grid.refresh();
        }
    }
}
