/*
 * Adds checks and extra parameters to a list of process-plan bills, and changes how the list opens
 * based on custom parameters. beforeDoOperation runs first for each operation: it stores the order
 * and stock bill types as operation variables, then calls checkIsBizOperation. That method looks
 * at the operation key and either cancels with messages, opens another form, or lets the operation
 * continue. For submit it can ask the user to confirm; confirmCallBack then runs submit again with
 * an afterconfirm variable, so the second pass skips the prompt. afterDoOperation refreshes the
 * list after every operation.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bd.mpdm.common.manuftech.utils.CheckPlanDateUtil;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The three protected getters choose the maintenance or the production variant from the list's
 * entity id, so subclasses can override them.
 */
public class TechnicsTplListPlugin extends AbstractListPlugin {
    protected static final String BILLLISTAP = "billlistap";
    /**
     * itemClick compares the clicked item key with this value.
     */
    protected static final String ROUTE_SYNC_OPEN = "syncProcessrouteDialog";// 同步工艺路线

    /**
     * Form id of the modal dialog opened by the route-sync item.
     */
    protected static final String ROUTE_SYNC_FORM_ID = "sfc_manftch_route_dialog";

    /**
     * The same key is used twice: to read the custom parameter this list was opened with, and to
     * name the variable passed to the synchronization operation.
     */
    protected final static String EXPEND_TIME = "expandtime";

    private static final Log logger = LogFactory.getLog(TechnicsTplListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("isshowtoolbarap");
        // The filter panel and toolbar are hidden only when the caller passes isshowtoolbarap as
        // exactly "no". Any other value, or no value, leaves them visible.
        if (null != isshowtoolbarap && "no".equals(isshowtoolbarap)) {
            this.getView().setVisible(false, "filtercontainerap");
            this.getView().setVisible(false, "toolbarap");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_dealbiz");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // The dialog opens only when at least one row is selected; with no selection the click
        // does nothing. No custom parameters are set on the dialog here, so the selected rows are
        // not passed to it from this method.
        if (StringUtils.equals(ROUTE_SYNC_OPEN, evt.getItemKey()) && selects != null && selects.size() > 0) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(ROUTE_SYNC_FORM_ID);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 追溯调用时清空常用过滤字段
        formShowParameter.setHasRight(true);
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("istmctracebillop");
        if (null != isshowtoolbarap && "yes".equals(isshowtoolbarap)) {
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            commonFilterColumns.clear();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // key and operate come from the same source object, cast to two types.
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        FormOperate operate = (FormOperate)args.getSource();
        // These three variables are set for every operation. The values depend on the list entity:
        // for sfc_mromanuftech they are pom_mroorder, the maintenance order name and pom_mrostock.
        operate.getOption().setVariableValue("orderBillType", this.getOrderBillType());
        operate.getOption().setVariableValue("orderBillName", this.getOrderBillName());
        operate.getOption().setVariableValue("stockBillType", this.getStockBillType());
        // For operations of type donothing, only rows on the oprentryentity entry are collected.
        // Header rows and rows of other entries are skipped. The collected entry ids are sent as a
        // JSON array string, for example [101,102].
        if ("donothing".equalsIgnoreCase(operate.getType())) {
            // 组装参数
            ListSelectedRowCollection rowCollection = args.getListSelectedData();
            List<Object> message = new ArrayList<>(rowCollection.size());
            for (ListSelectedRow listSelectedRow : rowCollection) {
                if ("oprentryentity".equals(listSelectedRow.getEntryEntityKey())) {
                    message.add(listSelectedRow.getEntryPrimaryKeyValue());
                }
            }
            operate.getOption().setVariableValue("operateOption", JSON.toJSONString(message));
        }
        // 业务校验
        this.checkIsBizOperation(args, key);

        // 同步操作时传递展开时间参数
        if ("donothing_synchronization".equals(key)) {
            OperateOption option = operate.getOption();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object expendBomTime = formShowParameter.getCustomParams().get(EXPEND_TIME);
            // A missing parameter is passed on as null, not as the text "null".
            option.setVariableValue(EXPEND_TIME, expendBomTime != null ? expendBomTime.toString() : null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        // 同步后刷新列表
        if ("donothing_synchronization".equals(key)) {
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
        }
        // 刷新列表
        BillList list = (BillList)this.getControl("billlistap");
        list.refresh();
    }

    private void checkIsBizOperation(BeforeDoOperationEventArgs args, String operateKey) {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        StringBuilder errors = new StringBuilder();
        // Only selectorder leaves the switch and reaches the errors check at the end. The other
        // listed keys return inside their case. Keys not listed fall through with an empty
        // builder, so nothing happens for them.
        switch (operateKey){
            case "selectorder":

                errors = validSelectOrder(billList, selects, args);
                break;
            case "processrework":
                // Only the first selected row is checked. If it is on proentryentity, the whole
                // rework is refused before any other check runs.
                if (args.getListSelectedData().size() > 0
                    && "proentryentity".equals(args.getListSelectedData().get(0).getEntryEntityKey())) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择具体工序信息执行工序返工。", "TechnicsTplListPlugin_15",
                            "bd-mpdm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 验证工序返工执行条件
                Set<String> errorMessage = verifyReworkConditions(billList, args);
                // The set is a TreeSet, so the messages come out sorted and without duplicates.
                // One message is shown as a tip. Several are shown in one dialog with a summary
                // title.
                if (errorMessage.size() >= 1) {
                    StringBuilder sb = new StringBuilder();
                    errorMessage.forEach(sb::append);
                    if (errorMessage.size() == 1) {
                        this.getView().showTipNotification(sb.toString());
                    } else {
                        this.getView().showMessage(ResManager.loadKDString("选中的工序不符合工序返工执行条件。", "TechnicsTplListPlugin_1",
                            "bd-mpdm-formplugin", new Object[0]), sb.toString(), MessageTypes.Default);
                    }
                    args.setCancel(true);
                    return;
                }

                String formId = "sfc_processrework";
                if ("sfc_manftech".equals(((IListView)this.getView()).getBillFormId())) {
                    formId = "sfc_processrework";
                }
                String entryEntityKey = "";
                Set<Long> primaryKeyValue = new HashSet<>();
                Set<Long> entryPrimaryKeyValue = new HashSet<>();
                // entryEntityKey keeps the key of the last row. The casts expect Long primary and
                // entry keys. The earlier checks have already limited the selection to a single
                // bill.
                for (ListSelectedRow listSelectedRow : args.getListSelectedData()) {
                    entryEntityKey = listSelectedRow.getEntryEntityKey();
                    primaryKeyValue.add((Long)listSelectedRow.getPrimaryKeyValue());
                    entryPrimaryKeyValue.add((Long)listSelectedRow.getEntryPrimaryKeyValue());
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(formId);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("entryEntityKey", entryEntityKey);
                formShowParameter.setCustomParam("primaryKeyValue", primaryKeyValue);
                formShowParameter.setCustomParam("entryPrimaryKeyValue", entryPrimaryKeyValue);
                // The rework form opens in a new main tab. The operation itself is not cancelled
                // here.
                this.getView().showForm(formShowParameter);
                return;
            case "donothing_synchronization":
                // Synchronization gets no check here; beforeDoOperation only adds the expand-time
                // variable.
                return;
            case "submit":
                List<StringBuilder> messages = new ArrayList<>(10);
                List<String> errorsMsg = new ArrayList<>();
                // The bill ids come from the list control's selection, not from args, and
                // duplicates are merged.
                Set<Object> billPks = new HashSet<>(selects.size());
                for (int j = 0; j < selects.size(); j++) {
                    billPks.add(selects.get(j).getPrimaryKeyValue());
                }
                QFilter qFilter = new QFilter("id", "in", billPks);
                DynamicObject[] load = BusinessDataServiceHelper.load(billList.getEntityId(), selectProperties(),
                    new QFilter[] {qFilter});
                for (int i = 0; i < load.length; i++) {
                    DynamicObject obj = load[i];
                    DynamicObjectCollection dynamicObjectCollection =
                        obj.getDynamicObjectCollection("oprentryentity");
                    // Bills with billstatus B or C skip both the organization check and the
                    // plan-date check.
                    if (!"B".equals(obj.get("billstatus"))
                        && !"C".equals(obj.get("billstatus"))) {
                        for (int idx = 0; idx < dynamicObjectCollection.size(); idx++) {
                            DynamicObject dynamicObject = dynamicObjectCollection.get(idx);
                            // 校验组织
                            DynamicObject dept = dynamicObject.getDynamicObject("oprorg");
                            // Each entry with no production organization adds its own message with
                            // a 1-based row number. For example, the third entry gives row 3.
                            // Different bills can therefore produce the same row number.
                            if (dept == null) {
                                String info = String.format(
                                    ResManager.loadKDString("第%1$s行分录的生产组织为空。", "TechnicsTplListPlugin_14",
                                        "bd-mpdm-formplugin", new Object[0]),
                                    idx + 1) + "\n";
                                errorsMsg.add(info);
                                args.setCancel(true);
                            }
                        }
                        // 提交时，校验工序计划日期
                        StringBuilder planDate = CheckPlanDateUtil.checkPlanDate(dynamicObjectCollection, null, null);
                        if (planDate.length() > 0) {
                            messages.add(planDate);
                        }
                    }
                }
                // Organization errors come first. Each one is shown as its own message, submit is
                // cancelled, and the plan-date prompt is not shown.
                if (!errorsMsg.isEmpty()) {
                    for (String string : errorsMsg) {
                        this.getView().showMessage(string);
                    }
                    args.setCancel(true);
                    return;
                } else if (messages.size() > 0) {
                    FormOperate source = (FormOperate)args.getSource();
                    RefObject<String> afterConfirm = new RefObject<>();
                    for (int i = 0; i < messages.size(); i++) {
                        // First pass: the afterconfirm variable is missing, so the prompt is shown
                        // and submit is cancelled. If the user answers Yes, confirmCallBack runs
                        // submit again with afterconfirm set. The lookup then succeeds for every
                        // message, no prompt appears, and submit goes ahead.
                        if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkPlanDate", this);
                            this.getView().showConfirm(
                                messages.toString().substring(1, messages.toString().length() - 2),
                                MessageBoxOptions.YesNo, listener);
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                return;
        }
        // Only selectorder gets here. The text is the stale-selection notice built by
        // validSelectOrder.
        if (errors.length() != 0) {
            args.setCancel(true);
            this.getView().showMessage(errors.toString());

        }
    }

    /**
     * The selects parameter is replaced at once with the rows from args. Each row's bill is first
     * checked to still exist. A missing bill adds a notice to the returned text but does not stop
     * the loop. For each existing bill, the order entry id in mftentryseq.id is collected unless
     * its string value is empty.
     */
    private StringBuilder validSelectOrder(BillList billList, ListSelectedRowCollection selects,
        BeforeDoOperationEventArgs args) {
        List<Object> numberList = new ArrayList<>();
        StringBuilder errors = new StringBuilder();
        // 重新获取选中行
        selects = args.getListSelectedData();
        for (int i = 0; i < selects.size(); i++) {
            Object billPK = selects.get(i).getPrimaryKeyValue();
            QFilter qfilter = new QFilter("id", "=", billPK);
            DynamicObjectCollection col = QueryServiceHelper.query(billList.getEntityId(), "id", new QFilter[]{qfilter}, "id");
            if (col.size() == 0) {
                String info =
                    ResManager.loadKDString("选中数据发生改变,请刷新后再操作。", "TechnicsTplListPlugin_13", "bd-mpdm-formplugin", new Object[0]) + "\n";
                errors.append(info);
            } else {
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, billList.getEntityId(),
                    "id,mftentryseq.id,org.id");
                if (!"".equals(technicsBill.getString("mftentryseq.id"))) {
                    numberList.add(technicsBill.getLong("mftentryseq.id"));
                }
            }
        }

        // 按工单分录id过滤来源工单
        ArrayList<QFilter> qfilterList = new ArrayList<>();
        QFilter qfilter = new QFilter("treeentryentity.id", "in", numberList);
        qfilterList.add(qfilter);
        // Orders are matched by the id of their treeentryentity entry. No match cancels with a
        // message. One match opens that order bill. Several matches open a list filtered by the
        // same filter. A form can still open while the caller cancels because of returned errors.
        DynamicObject[] mftorders = BusinessDataServiceHelper.load(this.getOrderBillType(), "id", new QFilter[] {qfilter});
        if (mftorders.length == 0) {
            this.getView().showMessage(
                ResManager.loadKDString("没有来源生产工单。", "TechnicsTplListPlugin_7", "bd-mpdm-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            if (mftorders.length == 1) {
                this.getView().showForm(
                    ManuFactureTraceUtils.createBillShowParam(this.getOrderBillType(), mftorders[0].getPkValue()));
            } else {
                this.getView().showForm(ManuFactureTraceUtils.createShowParam(this.getOrderBillType(), qfilterList));
            }
        }

        return errors;
    }

    /**
     * sfc_mromanuftech maps to pom_mroorder; every other list entity maps to pom_mftorder.
     */
    protected String getOrderBillType() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        if ("sfc_mromanuftech".equals(billList.getEntityId())) {
            return "pom_mroorder";
        }
        return "pom_mftorder";
    }

    /**
     * Uses the same entity test as getOrderBillType and returns the localized name that matches
     * that bill type.
     */
    protected String getOrderBillName() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        if ("sfc_mromanuftech".equals(billList.getEntityId())) {
            return ResManager.loadKDString("检修工单", "TechnicsTplListPlugin_9", "bd-mpdm-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("生产工单", "TechnicsTplListPlugin_8", "bd-mpdm-formplugin", new Object[0]);
    }

    /**
     * sfc_mromanuftech maps to pom_mrostock; every other entity maps to pom_mftstock.
     */
    protected String getStockBillType() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        if ("sfc_mromanuftech".equals(billList.getEntityId())) {
            return "pom_mrostock";
        }
        return "pom_mftstock";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("checkPlanDate".equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only a Yes answer to the plan-date prompt runs submit again. No, or closing the box,
            // leaves the first cancelled submit as it was.
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("submit", operateOption);
            }
        }
    }

    /**
     * Builds the comma-joined field list loaded for the submit check. It holds billstatus and, for
     * each entry, oprorg plus the work center, workshop, plan times and operation number used by
     * CheckPlanDateUtil.
     */
    private static String selectProperties() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("id,");
        strBuilder.append("billstatus,");
        strBuilder.append("oprentryentity").append('.').append("oprorg").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprworkcenter").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprworkshop").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprplanbegintime").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprplanfinishtime").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprno").append(',');
        return strBuilder.toString();
    }
    /**
     * Returns messages in sorted order. Checks run in a fixed order, and the first failed
     * selection rule returns a single message at once. The rules are: every selected row's bill
     * must be audited (status C), all rows must share one main organization, and all rows must
     * belong to one bill. For example, rows from bills P1 (status A) and P2 (status C) give one
     * message that names P1 only.
     */
    private Set<String> verifyReworkConditions(BillList billList, BeforeDoOperationEventArgs args) {
        // 排序
        Set<String> errorMessage = new TreeSet<>();
        // 实体Key，如：proentryentity，oprentryentity，mftentryseq
        String entryEntityKey = "";
        Set<Long> orgKeyValue = new HashSet<>();// 生产组织内码值
        Set<Long> primaryKeyValue = new HashSet<>();// 主键内码值
        Set<Long> entryPrimaryKeyValue = new HashSet<>();// 分录主键内码值
        Set<String> billNumber = new HashSet<>();// 单据编号
        ListSelectedRowCollection rowCollection = args.getListSelectedData();
        for (ListSelectedRow listSelectedRow : rowCollection) {
            entryEntityKey = listSelectedRow.getEntryEntityKey();
            orgKeyValue.add(listSelectedRow.getMainOrgId());
            primaryKeyValue.add((Long)listSelectedRow.getPrimaryKeyValue());
            entryPrimaryKeyValue.add((Long)listSelectedRow.getEntryPrimaryKeyValue());
            if (!"C".equals(listSelectedRow.getBillStatus())) {
                billNumber.add(listSelectedRow.getBillNo());
            }
        }
        // 单据状态必须是审核状态
        if (billNumber.size() > 0) {
            StringJoiner sj = new StringJoiner(",");
            billNumber.forEach(sj::add);
            errorMessage.add(
                String.format(
                    ResManager.loadKDString("工序计划%s：单据状态不是“已审核”，不能执行“工序返工”。", "TechnicsTplListPlugin_12",
                        "bd-mpdm-formplugin", new Object[0]),
                    sj.toString()));
            return errorMessage;
        }
        // 如果选择的数据不属于一个生产组织，返回报错：选择执行的数据属于不同生产组织，不允许执行“工序返工”。
        if (orgKeyValue.size() > 1) {
            errorMessage.add(ResManager.loadKDString("选择执行的数据属于不同生产组织，不允许执行“工序返工”。", "TechnicsTplListPlugin_2",
                "bd-mpdm-formplugin", new Object[0]));
            return errorMessage;
        }

        // 如果选择的数据不属于一个工序计划，返回报错：选择执行的数据属于不同工序计划，不允许执行“工序返工”。
        if (primaryKeyValue.size() > 1) {
            errorMessage.add(ResManager.loadKDString("选择执行的数据属于不同工序计划，不允许执行“工序返工”。", "TechnicsTplListPlugin_3",
                "bd-mpdm-formplugin", new Object[0]));
            return errorMessage;
        }

        String checkFields =
            "billno, oprentryentity.oprparent oprparent, oprentryentity.oprno oprno, oprentryentity.oprstatus oprstatus, oprentryentity.oprinvalid oprinvalid, mftentryseq.headbillno mftbillno, mftentryseq.entryseq mftentryseq, mftentryseq.bizstatus mftbizstatus";
        // The filter uses the entry key of the last selected row together with every selected
        // entry id.
        QFilter qFilter = new QFilter(entryEntityKey + ".id", "in", entryPrimaryKeyValue);
        // 查询选中分录的数据
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryManftechByEntityId", billList.getEntityId(),
            checkFields, qFilter.toArray(), null)) {
            // 选中分录的工序序列不同时报错
            Set<String> oprparent = new HashSet<>();
            // The loop reads a copy, so dataSet itself is left for the per-row loop below. Rows
            // from more than one operation sequence stop the check with a single message.
            for (Row row : dataSet.copy()) {
                oprparent.add(row.getString("oprparent"));
            }
            if (oprparent.size() > 1) {
                errorMessage.add(ResManager.loadKDString("选择执行的数据属于不同工序序列，不允许执行“工序返工”。", "TechnicsTplListPlugin_4",
                    "bd-mpdm-formplugin", new Object[0]));
                return errorMessage;
            }
            // From here on, errors are collected instead of returning early. Because the set drops
            // duplicates, two entries on the same suspended order line give only one message. The
            // operation-level messages carry the sequence and operation number, so they stay
            // separate.
            for (Row row : dataSet) {
                // 生产工单业务状态为“挂起”，不允许执行“工序返工”
                if ("B".equals(row.getString("mftbizstatus"))) {
                    errorMessage.add(
                        String.format(
                            ResManager.loadKDString(
                                "生产工单业务状态为“挂起”（工单编号：%1$s；工单行号：%2$s），不允许执行“工序返工”。\r\n",
                                "TechnicsTplListPlugin_5", "bd-mpdm-formplugin", new Object[0]),
                            row.getString("mftbillno"), row.getString("mftentryseq")));
                }
                // 生产工单业务状态为“关闭”，不允许执行“工序返工”
                if ("C".equals(row.getString("mftbizstatus"))) {
                    errorMessage.add(
                        String.format(
                            ResManager.loadKDString(
                                "生产工单业务状态为“关闭”（工单编号：%1$s；工单行号：%2$s），不允许执行“工序返工”。\r\n",
                                "TechnicsTplListPlugin_6", "bd-mpdm-formplugin", new Object[0]),
                            row.getString("mftbillno"), row.getString("mftentryseq")));
                }
                // 工序作废，不允许执行工序返工
                if (row.getBoolean("oprinvalid")) {
                    errorMessage.add(String.format(
                        ResManager.loadKDString("工序已作废，不允许执行“工序返工”（工序序列：%1$s；工序号：%2$s）。\r\n", "TechnicsTplListPlugin_10",
                            "bd-mpdm-formplugin", new Object[0]),
                        row.getString("oprparent"), row.getString("oprno")));
                }

                // 如果工序状态不为开工或者完工，返回报错：工序状态为“开工”或“完工”时，才可执行“工序返工”
                if (!"E".equals(row.getString("oprstatus"))
                    && !"F".equals(row.getString("oprstatus"))) {
                    errorMessage.add(String.format(
                        ResManager.loadKDString("工序状态为“开工”或“完工”时，才可执行“工序返工”（工序序列：%1$s；工序号：%2$s）。\r\n",
                            "TechnicsTplListPlugin_11", "bd-mpdm-formplugin", new Object[0]),
                        row.getString("oprparent"), row.getString("oprno")));
                }
            }
        }
        // An empty set means the rework form may open.
        return errorMessage;
    }
}
