/*
 * Runs the rework form for order operation plans, which has header fields, a grid of order rows
 * (manfentryentity), a grid of rework operation rows (oprentryentity) and each operation row's
 * nested activity rows (actentryentity). When data is bound, it selects the first row of each
 * grid, shows or hides the advanced panel, and takes a modify lock on each listed bill, saving the
 * locked ids in the page cache. Field edits are checked before they post back, and changes fill in
 * or clear dependent fields on the same row. Quantity changes rescale operation quantities from
 * the first order row's base quantity. The genrework operation first has to pass a permission
 * check, a not-yet-reworked check, a lock check and per-row validation; a successful run marks the
 * selected order rows so they cannot be run again, and beforeClosed releases the locks held by
 * this page.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 工单工序返工
 */
public class ProcessReworkTplPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener{

    /**
     * Hooks row clicks on the operation grid so they can toggle the advanced panel, and hooks F7
     * opening on the processing-org field; either control may be absent from the form, hence the
     * null checks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("oprentryentity");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        BasedataEdit orgGrid = this.getView().getControl("oprorg");
        if (orgGrid != null) {
            orgGrid.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Limits the processing-org picker to single selection; any other F7 field opens unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if ("oprorg".equals(e.getProperty().getName())){
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.setMultiSelect(false);
        }
    }

    /**
     * Order matters: rows are selected first so that showRepsubentryentity sees a selection on the
     * operation grid, and the locks are taken last, which genrework and beforeClosed later read
     * back from the page cache.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        selectFirstRow("manfentryentity", "oprentryentity", "actentryentity");
        showRepsubentryentity();
        requireMutex();
    }

    /**
     * Only clicks on the operation grid affect the panel; clicks from any other grid source are
     * ignored.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if ("oprentryentity".equals(entryGrid.getKey())){
            showRepsubentryentity();
        }
    }

    /**
     * Visibility is re-evaluated after operation rows are removed, because the deletion can leave
     * no row selected.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if ("oprentryentity".equals(e.getEntryProp().getName())) {
            showRepsubentryentity();
        }
    }
    
    /**
     * Each branch refuses by showing a message and cancelling rather than throwing; in the
     * genrework branch each failed check returns at once, so later checks do not run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        // Inserting or deleting an operation row requires at least one selected operation row.
        if ("insertoprentry".equals(key) || "deleteoprentry".equals(key)) {
            EntryGrid oprEntryGrid = this.getView().getControl("oprentryentity");
            if (oprEntryGrid.getSelectRows().length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TransactionProReworkEditPlugin_01", "bd-mpdm-formplugin", new Object[]{}));
                args.setCancel(true);
            }
        } else if ("insertactentry".equals(key) || "deleteactentry".equals(key) || "moveactentryup".equals(key) || "moveactentrydown".equals(key)) {
            EntryGrid actEntryGrid = this.getView().getControl("actentryentity");
            int[] selectRows = actEntryGrid.getSelectRows();
            if (selectRows.length <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TransactionProReworkEditPlugin_01", "bd-mpdm-formplugin", new Object[]{}));
                args.setCancel(true);
            } else if ("moveactentryup".equals(key) && selectRows[0] == 0){
                this.getView().showTipNotification(ResManager.loadKDString("选中行包含首行，无法上移。", "TransactionProReworkEditPlugin_02", "bd-mpdm-formplugin", new Object[]{}));
                args.setCancel(true);
            } else if ("moveactentrydown".equals(key) && Arrays.stream(selectRows).anyMatch(r -> r == this.getModel().getEntryEntity("actentryentity").size() - 1)){
                this.getView().showTipNotification(ResManager.loadKDString("选中行包含末行，无法下移。", "TransactionProReworkEditPlugin_03", "bd-mpdm-formplugin", new Object[]{}));
                args.setCancel(true);
            }
        } else if ("genrework".equals(key)) {
            // The permission item id and its error text are chosen by the header process mode: the
            // default message names the add right, and mode "update" switches to the message
            // naming the modify right and the other item id.
            String permItemId = "47156aff000000ac";
            String successTip = ResManager.loadKDString("无“工序计划”的“新增”权限，请联系管理员。", "TransactionProReworkEditPlugin_10", "bd-mpdm-formplugin", new Object[]{});
            if ("update".equals(this.getModel().getValue("head_processmode"))){
                successTip = ResManager.loadKDString("无“工序计划”的“修改”权限，请联系管理员。", "TransactionProReworkEditPlugin_14", "bd-mpdm-formplugin", new Object[]{});
                permItemId = "4715a0df000000ac";
            }
            Long orgId = (Long)((DynamicObject)this.getModel().getValue("head_org")).getPkValue();
            // The check runs for the current user, the header org, the form's app and the
            // sfc_manftech entity; only a result of 1 lets the operation continue, and any other
            // value stops it with an error.
            if(1 != PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), orgId, this.getView().getFormShowParameter().getAppId(), "sfc_manftech",permItemId)){
                this.getView().showErrorNotification(successTip);
                args.setCancel(true);
                return;
            }

            EntryGrid manfEntryGrid = this.getView().getControl("manfentryentity");
            StringJoiner sj = new StringJoiner(",");
            // Selected order rows whose reworkstate is true (set by afterDoOperation after a
            // successful run) are joined by bill number, for example "A,B", and block a second run
            // from this form.
            Arrays.stream(manfEntryGrid.getSelectRows()).filter(t -> (boolean)this.getModel().getValue("reworkstate", t)).forEach(t-> sj.add((String)this.getModel().getValue("billno", t)));
            if (StringUtils.isNotEmpty(sj.toString())){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("工序计划%s：工序返工不成功，当前界面不能重复执行。", "TransactionProReworkEditPlugin_04", "bd-mpdm-formplugin", new Object[]{}), sj));
                args.setCancel(true);
                return;
            }
            // Rows whose bill this form could not lock are refused, listed together.
            List<String> lockedIds = getLockedBillIds();
            StringJoiner lockedSj = new StringJoiner(",");
            // billid is compared in its String.valueOf form, matching the string form stored by
            // requireMutex.
            Arrays.stream(manfEntryGrid.getSelectRows()).filter(t -> !lockedIds.contains(String.valueOf(this.getModel().getValue("billid", t)))).forEach(t-> lockedSj.add((String)this.getModel().getValue("billno", t)));
            if (StringUtils.isNotEmpty(lockedSj.toString())){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("工序计划%s正在被其他用户修改，不能执行工序返工。", "TransactionProReworkEditPlugin_15", "bd-mpdm-formplugin", new Object[]{}), lockedSj));
                args.setCancel(true);
                return;
            }

            List<String> errorMessage = new ArrayList<>();
            // Every operation row is validated, not only the selected ones, and all messages are
            // collected before deciding, so the user sees every problem at once; each message ends
            // with a line break so the joined text shows one problem per line.
            for (DynamicObject oprObject : this.getModel().getEntryEntity("oprentryentity")) {
                DynamicObject oprOrg = oprObject.getDynamicObject("oprorg");
                // An operation row with machining type 1003 must have a processing org equal to
                // the header org; a missing processing org also fails.
                if ("1003".equals(oprObject.getString("machiningtype"))
                        && (oprOrg == null || !((DynamicObject)this.getModel().getValue("head_org")).getPkValue().equals(oprOrg.getPkValue()))){
                    errorMessage.add(String.format(ResManager.loadKDString("工序号%s：“加工类型”为“内协加工”，“加工组织”需与表头中“生产组织”一致。\r\n", "TransactionProReworkEditPlugin_05", "bd-mpdm-formplugin", new Object[]{}), oprObject.getString("targetoprno")));
                }
                // The times are compared only when both are set, and equal times pass because only
                // after() raises the error.
                if (oprObject.get("oprplanbegintime") != null && oprObject.get("oprplanfinishtime") != null && oprObject.getDate("oprplanbegintime").after(oprObject.getDate("oprplanfinishtime"))){
                    errorMessage.add(String.format(ResManager.loadKDString("返工工序信息的“计划开工时间”须早于等于“计划完工时间”（工序号：%s）。\r\n", "TransactionProReworkEditPlugin_11", "bd-mpdm-formplugin", new Object[]{}), oprObject.getString("targetoprno")));
                }
                DynamicObjectCollection actObjects = oprObject.getDynamicObjectCollection("actentryentity");
                for (int i = 0; i < actObjects.size(); i++) {
                    // A null, zero or negative activity quantity fails; the row number in the
                    // message is 1-based (i+1).
                    if (((DynamicObject)actObjects.get(i)).get("actqty") == null 
                            || BigDecimal.ZERO.compareTo(((DynamicObject)actObjects.get(i)).getBigDecimal("actqty")) >= 0){
                        errorMessage.add(String.format(ResManager.loadKDString("工序号%1$s，计划活动信息第%2$s行：“基本数量”需大于0。\r\n", "TransactionProReworkEditPlugin_09", "bd-mpdm-formplugin", new Object[]{}), oprObject.getString("targetoprno"), i+1));
                    }
                    if (((DynamicObject)actObjects.get(i)).get("actplanbegintime") != null && ((DynamicObject)actObjects.get(i)).get("actplanfinishtime") != null 
                            && ((DynamicObject)actObjects.get(i)).getDate("actplanbegintime").after(((DynamicObject)actObjects.get(i)).getDate("actplanfinishtime"))){
                        errorMessage.add(String.format(ResManager.loadKDString("返工工序信息的“计划开始时间”须早于等于“计划结束时间”（工序号：%1$s；活动信息行号：%2$s）。\r\n", "TransactionProReworkEditPlugin_12", "bd-mpdm-formplugin", new Object[]{}), oprObject.getString("targetoprno"), i+1));
                    }
                }
            }

            StringBuilder errorsb = new StringBuilder();
            errorMessage.forEach(errorsb::append);
            
            // A single error is shown as a tip; two or more go into a message dialog with a
            // failure title and the joined list as its detail.
            if (errorMessage.size() == 1){
                this.getView().showTipNotification(errorsb.toString());
                args.setCancel(true);
                return;
            } else if (errorMessage.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("工序返工不成功。", "TransactionProReworkEditPlugin_06", "bd-mpdm-formplugin", new Object[]{}),errorsb.toString(),MessageTypes.Default);
                args.setCancel(true);
                return;
            }
        }        
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs only after a successful genrework; the bill number comes from the result's custom
        // data under manfbillno and fills the %s of the message chosen by process mode.
        if ("genrework".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()){
            EntryGrid manfEntryGrid = this.getView().getControl("manfentryentity");
            String successTip = ResManager.loadKDString("返工工序计划生成成功，单据编号为：%s。", "TransactionProReworkEditPlugin_07", "bd-mpdm-formplugin", new Object[]{});
            if ("update".equals(this.getModel().getValue("head_processmode"))){
                successTip = ResManager.loadKDString("工序计划返工处理成功，单据编号：%s。", "TransactionProReworkEditPlugin_13", "bd-mpdm-formplugin", new Object[]{});
            }            
            this.getView().showSuccessNotification(String.format(successTip,args.getOperationResult().getCustomData().get("manfbillno")));
            // Marking the selected order rows as reworked is what makes beforeDoOperation refuse a
            // later genrework on them.
            for (int row : manfEntryGrid.getSelectRows()) {
                this.getModel().setValue("reworkstate", true, row);
            }
        } else if ("newoprentry".equals(args.getOperateKey())){
            addOprNo(this.getModel().getEntryEntity("oprentryentity").size() - 1);
        }
    }

    /**
     * Null values pass unchecked. A rejected edit is cancelled and the cell is redrawn from the
     * model with updateView, so the refused input does not stay on screen.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        if (e.getValue() == null) {
            return;
        }
        Object source = e.getSource();
        if (source instanceof QtyEdit) {
            QtyEdit fieldEdit = (QtyEdit) source;
            if ("baseprocessseqqty".equals(fieldEdit.getFieldKey())){
                // A missing baseqty counts as zero, so any positive rework quantity is refused for
                // that row; a value equal to baseqty passes.
                BigDecimal baseQty = this.getModel().getValue("baseqty", e.getRowIndex()) == null ? BigDecimal.ZERO : (BigDecimal)this.getModel().getValue("baseqty", e.getRowIndex());
                if (baseQty.compareTo(new BigDecimal(e.getValue().toString())) < 0){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("工序计划信息的“返工基本数量”须小于等于工单的“基本数量”（工序计划：%1$s）。", "TransactionProReworkEditPlugin_08", "bd-mpdm-formplugin", new Object[]{}), this.getModel().getValue("billno", e.getRowIndex())));
                    this.getView().updateView("baseprocessseqqty",e.getRowIndex());
                    e.setCancel(true);
                    return;
                }
            }
        }
        if (source instanceof TextEdit) {
            TextEdit fieldEdit = (TextEdit) source;
            if ("targetoprno".equals(fieldEdit.getFieldKey())) {
                // Accepts 1 to 9999 with no leading zero: "10" passes, while "010", "0" and
                // "10000" fail.
                String pattern = "^[1-9][0-9]{0,3}$";
                Pattern p = Pattern.compile(pattern);
                if (!p.matcher(e.getValue().toString()).find()) {
                    this.getView().showTipNotification(ResManager.loadKDString("“工序号”不合法，请输入4位或4位以内的正整数。", "TechnicsTplEditPlugin_56", "bd-mpdm-formplugin", new Object[]{}));
                    this.getView().updateView("targetoprno",e.getRowIndex());
                    e.setCancel(true);
                    return;
                }
                int newValue = NumberUtils.toInt(e.getValue().toString());
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("oprentryentity");
                int min = 0 ;
                int max = 0;
                // min ends as the last non-blank number above the edited row and max as the first
                // non-blank number below it. Example: rows 10, (edited), blank, 40 give min 10 and
                // max 40, so 20 passes and 40 fails.
                for (int i = 0; i < entryEntity.size(); i++) {
                    Object oprno = ((DynamicObject) entryEntity.get(i)).get("targetoprno");
                    if (null != oprno && StringUtils.isNotBlank(oprno.toString()) && i < e.getRowIndex()){
                        min = NumberUtils.toInt(oprno.toString());
                    } else if (null != oprno && StringUtils.isNotBlank(oprno.toString()) && i > e.getRowIndex()){
                        max = NumberUtils.toInt(oprno.toString());
                        break;
                    }
                }
                
                // A bound of 0 means no neighbour on that side and turns off that check; otherwise
                // the new number must lie strictly between its neighbours.
                if (min != 0 && newValue <= min) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("工序号必须大于%d。", "TechnicsTplEditPlugin_70", "bd-mpdm-formplugin", new Object[]{}), min));
                    this.getView().updateView("targetoprno",e.getRowIndex());
                    e.setCancel(true);
                    return;
                }
                if (max != 0 && newValue >= max) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("工序号必须小于%d。", "TechnicsTplEditPlugin_71", "bd-mpdm-formplugin", new Object[]{}), max));
                    this.getView().updateView("targetoprno",e.getRowIndex());
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        // Only the first entry of the change set is used, so each row-level handler acts on that
        // change's row alone.
        ChangeData changedata = e.getChangeSet()[0];
        switch (property) {
            case "oprorg":// 工序计划：加工组织
                oprOrgChanged(changedata);
                break;
            case "oprworkcenter":// 工序计划：工作中心
                oprWorkCenterChanged(changedata);
                break;
            case "oproperation":// 工序计划：工序
                oprOperationChanged(changedata);
                break;
            case "oprctrlstrategy":// 工序计划：管控策略
                oprCtrlstrategyChanged(changedata);
                break;
            case "actactivity":// 计划活动信息：活动
                oprActivityChanged(changedata);
                break;
            case "baseprocessseqqty":// 基本数量
                // A change to the rework base quantity rescales every operation row, because each
                // row's head quantity is derived from the first order row's value.
                for (int i = 0; i < this.getModel().getEntryEntity("oprentryentity").size(); i++) {
                    updateOprQty(i);
                }
                break;
            case "headqty":
            case "headunit":
            case "operationqty":
            case "oprunit":// 工序计划：基准数量
                // A change to one row's head quantity, operation quantity or either unit rescales
                // only that row.
                updateOprQty(changedata.getRowIndex());
                break;
            default:
                break;
        }
    }

    /**
     * New operation rows take their org and plan times from the header, and their units and
     * quantities from the first order row; new activity rows take their plan times from the
     * header.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();
        int addRow = e.getRowDataEntities()[0].getRowIndex();
        if ("oprentryentity".equals(entityName)){
            this.getModel().setValue("oprorg",  this.getModel().getValue("head_org"), addRow);
            this.getModel().setValue("oprplanbegintime",  this.getModel().getValue("head_planstarttime"), addRow);
            this.getModel().setValue("oprplanfinishtime",  this.getModel().getValue("head_planfinishtime"), addRow);
            this.getModel().setValue("headunit",  this.getModel().getValue("baseunit", 0), addRow);
            this.getModel().setValue("oprunit",  this.getModel().getValue("baseunit", 0), addRow);
            this.getModel().setValue("oprstandardqty",  this.getModel().getValue("baseprocessseqqty", 0), addRow);
            this.getModel().setValue("oprqty",  this.getModel().getValue("baseprocessseqqty", 0), addRow);
            // Adding an operation row also shows the advanced panel.
            this.getView().setVisible(true, new String[] {"advconap2"});
        } else if ("actentryentity".equals(entityName)){
            this.getModel().setValue("actplanbegintime",  this.getModel().getValue("head_planstarttime"), addRow);
            this.getModel().setValue("actplanfinishtime",  this.getModel().getValue("head_planfinishtime"), addRow);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only bills this page locked when it opened are released; bills missing from the list are
        // left alone.
        List<String> lockedIds = getLockedBillIds();
        for (DynamicObject manfEntry : this.getModel().getEntryEntity("manfentryentity")) {
            // Releases the modify lock taken in requireMutex for each bill, using the same entity
            // and operation. A lock another user holds is left to that user.
            if (lockedIds.contains(manfEntry.getString("billid"))) {
                MutexHelper.release("sfc_manftech", "modify", manfEntry.getString("billid"));
            }
        }        
    }

    /**
     * 说明：请求锁
     * */
    private void requireMutex(){
        // Failure text from each require call builds up in lockMsg and is shown once, as a single
        // tip, after the loop.
        StringBuilder lockMsg = new StringBuilder();
        StringJoiner lockedIds = new StringJoiner(",");
        for (DynamicObject manfEntry : this.getModel().getEntryEntity("manfentryentity")) {
            // One modify lock is taken per listed bill. It is released in beforeClosed. A bill
            // locked by another user is shown and refused by genrework.
            MutexLockInfo mutexInfo = new MutexLockInfo(manfEntry.getString("billid"), manfEntry.getString("billno"), 
            "default_netctrl", "sfc_manftech", "modify", true, ProcessReworkTplPlugin.class.getSimpleName(), true,
            7200);
            if (MutexHelper.require(mutexInfo, lockMsg)) {
                lockedIds.add(manfEntry.getString("billid"));
            }
        }
        // The joined ids, for example "101,102", are the only record of which locks this page
        // holds; getLockedBillIds reads them back for genrework and beforeClosed.
        this.getPageCache().put("lockedbillids", lockedIds.toString());
        if (lockMsg.length() > 0) {
            this.getView().showTipNotification(lockMsg.toString());
        }
    }

    /**
     * 说明：本界面在requireMutex中取得修改锁的单据id
     * */
    private List<String> getLockedBillIds(){
        // Splits the cached comma-joined text back into ids; the result is a fixed-size list that
        // is only read.
        return Arrays.asList(String.valueOf(this.getPageCache().get("lockedbillids")).split(","));
    }

    /**
     * 说明：自动填充工序号
     * */
    private void addOprNo(int row){
        // Row 0 has no row above it and keeps its number, and a blank number above leaves the row
        // unset. Otherwise the number above is rounded down to a multiple of ten and ten is added:
        // 25 gives 30, and 30 gives 40. A non-numeric value above counts as 0 and gives 10.
        if (row > 0) {
            String oprno = (String)this.getModel().getValue("targetoprno", row - 1);
            if (StringUtils.isNotBlank(oprno)){
                int num = (int)Math.floor(NumberUtils.toInt(oprno) / 10) + 1;
                this.getModel().setValue("targetoprno", num * 10, row);
            }
        }        
    }

    /**
     * 说明：按工序行的选中状态显示高级面板
     * */
    private void showRepsubentryentity(){
        // Does nothing when the form has no advanced panel; otherwise the panel is shown only
        // while at least one operation row is selected.
        if(this.getView().getControl("advconap2")!= null){
            EntryGrid entryGrid = this.getView().getControl("oprentryentity");
            this.getView().setVisible(entryGrid.getSelectRows().length > 0 ? true: false, new String[] {"advconap2"});
        }
    }

    /**
     * 说明：选中单据体第1行
     * */
    private void selectFirstRow(String... entryNames){
        // Grids that are absent or have no rows are skipped, so selectRows(0) is never called on
        // an empty entry.
        for (String entryName : entryNames) {
            EntryGrid entryGrid = this.getView().getControl(entryName);
            if (entryGrid != null && this.getModel().getEntryEntity(entryName).size() > 0){
                entryGrid.selectRows(0);
            }
        }
    }

    /**
     * 说明：更新基准数量
     * */
    private void updateOprQty(int updateRow){
        // New quantity = newHeadQty × operationqty ÷ headqty, rounded to the unit's precision with
        // the rounding mode derived from its precisionaccount. Example: headqty 100, operationqty
        // 4 and newHeadQty 50 give 2. Nothing changes when any of the three is zero or the unit is
        // empty, which also keeps the division away from zero.
        BigDecimal newHeadQty = getNewHeadQty(updateRow);
        BigDecimal headQty = (BigDecimal)this.getModel().getValue("headqty", updateRow);
        BigDecimal entryQty = (BigDecimal)this.getModel().getValue("operationqty",updateRow);
        if (BigDecimal.ZERO.compareTo(newHeadQty) != 0 && BigDecimal.ZERO.compareTo(headQty) != 0 && BigDecimal.ZERO.compareTo(entryQty) != 0) {
            if (this.getModel().getValue("oprunit", updateRow) == null){
                return;
            }
            DynamicObject unitObj = (DynamicObject)this.getModel().getValue("oprunit", updateRow);
            int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
            BigDecimal newEntryQty = newHeadQty.multiply(entryQty).divide(headQty, unitObj.getInt("precision"), precisionAccount);

            // The standard and planned operation quantities receive the same value.
            this.getModel().setValue("oprstandardqty",newEntryQty, updateRow);
            this.getModel().setValue("oprqty",newEntryQty, updateRow);
        }
    }

    /**
     * 说明：获取表头基准数量
     * */
    private BigDecimal getNewHeadQty(int row) {
        // Shortcut: when the row's head unit equals the first order row's base unit and the rework
        // base quantity is non-zero, that quantity is used as it stands, with no conversion.
        Long headUnitId = (Long) this.getModel().getValue("headunit_id", row);
        if (headUnitId != 0L) {
            Long baseUnitId = (Long) this.getModel().getValue("baseunit_id", 0);
            if (Long.compare(headUnitId, baseUnitId) == 0) {
                BigDecimal baseqty = (BigDecimal) this.getModel().getValue("baseprocessseqqty", 0);
                if (!BigDecimal.ZERO.equals(baseqty)) {
                    return baseqty;
                }
            }
        }
        // In every other case, including a zero rework base quantity or an unset head unit, the
        // quantity goes through unit conversion.
        return getMaterielUnitRateConvertQty((BigDecimal) this.getModel().getValue("baseprocessseqqty", 0), row);
    }

    /**
     * 说明：计算数量转换
     * */
    private BigDecimal getMaterielUnitRateConvertQty(BigDecimal qty, int row) {
        // 根据物料ID、工单单位ID、基本单位ID、数量
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", 0);
        // The base unit and material come from the first order row, while the head unit comes from
        // the given operation row; a missing object passes a null id, and the message builder
        // passed in is not read afterwards.
        DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", 0);
        DynamicObject headUnit = (DynamicObject) this.getModel().getValue("headunit", row);
        return UnitConvertHelper.calculateNewQty(qty, headUnit == null ? null : headUnit.getLong("id"), baseUnit == null ? null : baseUnit.getLong("id"), material == null ? null : material.getLong("id"), new StringBuilder());
    }
    
    /**
     * 说明：工序计划:加工组织变化
     * */
    private void oprOrgChanged(ChangeData changedata) {
        // Changing the processing org clears each field tied to the old org on that row: work
        // centre, workshop, operation, description, control strategy, machining type and
        // workstation.
        int row = changedata.getRowIndex();
        this.getModel().setValue("oprworkcenter", null, row);
        this.getModel().setValue("oprworkshop", null, row);
        this.getModel().setValue("oproperation", null, row);
        this.getModel().setValue("oprdescription", null, row);
        this.getModel().setValue("oprctrlstrategy", null, row);
        this.getModel().setValue("machiningtype", null, row);
        this.getModel().setValue("workstation", null, row);
    }

    /**
     * 说明：工序计划:工作中心变化
     * */
    private void oprWorkCenterChanged(ChangeData changedata) {
        int row = changedata.getRowIndex();
        DynamicObject newValue = (DynamicObject) changedata.getNewValue();
        // The work centre supplies the workshop and control strategy, and the machining type is
        // taken from promode of the strategy record loaded from cache by its key; clearing the
        // work centre clears all three.
        if (newValue != null) {
            DynamicObject workShop = newValue.getDynamicObject("workshop");
            this.getModel().setValue("oprworkshop", workShop, row);
            DynamicObject processStrategy = newValue.getDynamicObject("processstrategy");
            this.getModel().setValue("oprctrlstrategy", processStrategy, row);
            if (processStrategy != null){
                processStrategy = BusinessDataServiceHelper.loadSingleFromCache(processStrategy.getPkValue(),"mpdm_proctrlstrategy");
                this.getModel().setValue("machiningtype", processStrategy.get("promode"), row);
            }
        } else {
            this.getModel().setValue("oprworkshop", null, row);
            this.getModel().setValue("oprctrlstrategy", null, row);
            this.getModel().setValue("machiningtype", null, row);
        }
        // 选中当前工序行，按工作中心重建计划活动信息
        EntryGrid entryGrid = this.getView().getControl("oprentryentity");
        entryGrid.selectRows(row);
        // The old activity rows are dropped on every work-centre change, so clearing the work
        // centre leaves the operation with no activities.
        this.getModel().deleteEntryData("actentryentity");
        if (newValue != null) {
            // Both queries filter on the same work-centre id; each returns one row per entry line,
            // with resources in the first and process activities in the second.
            QFilter[] qfilters = new QFilter[] {new QFilter("id", "=", newValue.getPkValue())};
            DynamicObjectCollection reEntrys = QueryServiceHelper.query("mpdm_workcentre","id,entryresouce.resource resource", qfilters);
            DynamicObjectCollection acEntrys = QueryServiceHelper.query("mpdm_workcentre", "id, processactivetable.processnumber processnumber, processactivetable.processnumber.processstage processstage, processactivetable.processqty processqty, processactivetable.activeformula activeformula, processactivetable.reportformula reportformula, processactivetable.processunit processunit",qfilters);
            if (acEntrys.size() != 0) {
                for (DynamicObject acEntry : acEntrys) {
                    // Activities with no process number are skipped. Each remaining activity gives
                    // one row per resource, or one row without a resource when the centre lists
                    // none; for example, 2 activities and 3 resources give 6 rows.
                    if (acEntry.getLong("processnumber") == 0) {
                        continue;
                    }
                    if (reEntrys.size() == 0) {
                        int rowNumber = this.getModel().createNewEntryRow("actentryentity");
                        setActsubentryentity(acEntry, rowNumber);
                    } else {
                        for (DynamicObject reEntry : reEntrys) {
                            int rowNumber = this.getModel().createNewEntryRow("actentryentity");
                            setActsubentryentity(acEntry, rowNumber);
                            this.getModel().setValue("actresources", reEntry.getLong("resource"), rowNumber);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills one activity row from a work-centre query row (stage, activity, quantity, unit and
     * both formulas), with plan start and finish taken from the header.
     */
    private void setActsubentryentity(DynamicObject acEntry, int rowNumber) {
        this.getModel().setValue("processstage", acEntry.get("processstage"), rowNumber);
        this.getModel().setValue("actactivity", acEntry.getLong("processnumber"), rowNumber);
        this.getModel().setValue("actqty", acEntry.getBigDecimal("processqty"), rowNumber);
        this.getModel().setValue("actunit", acEntry.getLong("processunit"), rowNumber);
        this.getModel().setValue("actstandardformula", acEntry.getLong("activeformula"), rowNumber);
        this.getModel().setValue("actstandardformula1", acEntry.getLong("reportformula"), rowNumber);
        // 计划开始和结束时间
        this.getModel().setValue("actplanbegintime",  this.getModel().getValue("head_planstarttime"), rowNumber);
        this.getModel().setValue("actplanfinishtime",  this.getModel().getValue("head_planfinishtime"), rowNumber);
    }

    /**
     * 说明：工序计划:工序变化
     * */
    private void oprOperationChanged(ChangeData changedata) {
        int row = changedata.getRowIndex();
        DynamicObject newValue = (DynamicObject) changedata.getNewValue();
        if (newValue != null) {
            // The description, collaborative flag and milestone flag follow the chosen operation;
            // clearing it empties the description and resets both flags to false rather than null.
            this.getModel().setValue("oprdescription", newValue.getString("name"), row);
            this.getModel().setValue("collaborative", newValue.getBoolean("collaborative"), row);
            this.getModel().setValue("ismilestoneprocess", newValue.getBoolean("ismilestoneprocess"), row);
        } else {
            this.getModel().setValue("oprdescription", null, row);
            this.getModel().setValue("collaborative", false, row);
            this.getModel().setValue("ismilestoneprocess", false, row);
        }
    }

    /**
     * 说明：工序计划:管控策略变化
     * */
    private void oprCtrlstrategyChanged(ChangeData changedata) {
        int row = changedata.getRowIndex();
        DynamicObject newValue = (DynamicObject) changedata.getNewValue();
        if (changedata.getNewValue() != null) {
            // The control strategy sets the inspection type from checkmethod and the machining
            // type from promode; clearing the strategy clears both.
            this.getModel().setValue("inspectiontype", newValue.get("checkmethod"), row);// 结点管控
            this.getModel().setValue("machiningtype", newValue.getString("promode"), row);// 加工类型
        } else {
            this.getModel().setValue("inspectiontype", null, row);// 结点管控
            this.getModel().setValue("machiningtype", null, row);// 加工类型
        }
    }

    /**
     * 说明：计划活动信息:活动变化
     * */
    private void oprActivityChanged(ChangeData changedata) {
        int row = changedata.getRowIndex();
        DynamicObject newValue = (DynamicObject) changedata.getNewValue();
        // Both formulas are cleared on any activity change and are not refilled here; stage, unit
        // and quantity follow the new activity, or are cleared when it is removed.
        this.getModel().setValue("actstandardformula", null, row);
        this.getModel().setValue("actstandardformula1", null, row);
        if (newValue != null) {
            this.getModel().setValue("processstage", newValue.get("processstage"), row);
            this.getModel().setValue("actunit", newValue.get("unit"), row);
            this.getModel().setValue("actqty", newValue.get("baseqty"), row);
        } else {
            this.getModel().setValue("processstage", null, row);
            this.getModel().setValue("actunit", null, row);
            this.getModel().setValue("actqty", null, row);
        }
    }
    
}
