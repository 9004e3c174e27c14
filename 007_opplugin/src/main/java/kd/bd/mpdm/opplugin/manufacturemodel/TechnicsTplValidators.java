package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bd.mpdm.common.utils.ReportUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Validates technics plan operations: audit, delete, unaudit, save, submit and
 * the row-level "donothing" status transitions of the selected operations.
 */
public class TechnicsTplValidators extends AbstractValidator {

    /**
     * These are the check kinds passed to CheckManuOrderUtil. The task-status check is used by
     * every transition shown here, the business-status check only by release and start.
     */
    private static final String CHECK_TASK_STATUS = "checkTaskStatus";
    private static final String CHECK_BIZ_STATUS = "checkBizStatus";

	private static final Log logger = LogFactory.getLog(TechnicsTplValidators.class);

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Operate keys not listed here pass without any validation.
        switch (operate) {
            // Submit is checked once for the whole batch, while save and audit are checked once
            // per bill.
            case "submit":
                this.submitCheck(operate);
                break;
            case "save": {
                for (int i = 0; i < dataEntities.length; i++) {
                    this.saveCheck(operate, i);
                }
                break;
            }
            case "audit": {
                for (int i = 0; i < dataEntities.length; i++) {
                    this.auditCheck(i);
                }
                break;
            }
            case "unaudit": {
                for (int i = 0; i < dataEntities.length; i++) {
                    // Unaudit first reports the order business-status messages for the bill, then
                    // runs unauditCheck. The parent plan IDs are fetched again for every bill
                    // here.
                    List<String> list = mftOrderBizStatus(dataEntities[i].getDataEntity(), dataEntities[i].getDataEntity().getDataEntityType().getName());
                    for (String msg : list) {
                        this.addErrorMessage(dataEntities[i], msg);
                    }
                    this.unauditCheck(i, getParentPlanIds());
                }
                break;
            }
            case "delete": {
                // Delete fetches the parent plan IDs once and shares them across all bills.
                Set<Long> ids = getParentPlanIds();
                for (int i = 0; i < dataEntities.length; i++) {
                    this.deleteCheck(i, ids);
                }
                break;
            }
            case "donothing_confirm": {
                this.row_operation("donothing_confirm");
                break;
            }
            case "donothing_start": {
                this.row_operation("donothing_start");
                break;
            }
            case "donothing_finish": {
                this.row_operation("donothing_finish");
                break;
            }
            case "donothing_release": {
                this.row_operation("donothing_release");
                break;
            }
            case "donothing_closed": {
                this.row_operation("donothing_closed");
                break;
            }
            case "donothing_unplan": {
                this.row_operation("donothing_unplan");
                break;
            }
            case "donothing_unconfirm": {
                this.row_operation("donothing_unconfirm");
                break;
            }
            case "donothing_unrelease" : {
                this.row_operation("donothing_unrelease");
                break;
            }

            case "donothing_unstart": {
                this.row_operation("donothing_unstart");
                break;
            }
            case "donothing_unfinish": {
                this.row_operation("donothing_unfinish");
                break;
            }
            case "donothing_cancel": {
                this.row_operation("donothing_cancel");
                break;
            }
            case "donothing_uncancel": {
                this.row_operation("donothing_uncancel");
                break;
            }


        }

    }

    private void row_operation(String operatekey) {
        // For the pom_mroorder bill type no row operation is validated at all, not even the
        // selection check below.
        if("pom_mroorder".equals(getOrderBillType()) )
        {
            return;
        }
        List<Object> message = this.getManftechEntryID();
        // null means the operateOption variable was absent or empty. Every bill then gets the
        // "select an operation" message and no transition check runs. An empty JSON array is not
        // null, so it gets past this point and simply matches no entry.
        if (message == null) {
            for (int i = 0; i < dataEntities.length; i++) {
                this.addErrorMessage(getDataEntities()[i], ResManager.loadKDString("请选择要执行的“工序”数据。", "TechnicsTplValidators_355", "bd-mpdm-opplugin"));
            }
            return;
        }
        // Only the twelve transitions below are dispatched, and the selection check above has
        // already run for all of them.
        switch (operatekey) {
            case "donothing_confirm": {
                this.validDonothingConfirm();
                break;
            }
            case "donothing_release": {
                this.validDonothingRelease();
                break;
            }
            case "donothing_start": {
                this.validDonothingStart();
                break;
            }
            case "donothing_finish": {
                this.validDonothingFinish();
                break;
            }
            case "donothing_closed": {
                this.validDonothingClosed();
                break;
            }
            case "donothing_unplan": {
                this.validDonothingUnplan();
                break;
            }
            case "donothing_unconfirm": {
                this.validDonothingUnconfirm();
                break;
            }
            case "donothing_unrelease": {
                this.validDonothingUnrelase();
                break;
            }
            case "donothing_unstart": {
                this.validDonothingUnstart();
                break;
            }
            case "donothing_unfinish": {
                this.validDonothingUnfinish();
                break;
            }
            case "donothing_cancel": {
                this.validDonothingCancel();
                break;
            }
            case "donothing_uncancel": {
                this.validDonothingUnCancel();
                break;
            }
        }
    }

    private void validDonothingConfirm() {
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> message = this.getManftechEntryID();
        if (message == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            // list only receives bills that failed the audit-status check. If such a bill appears
            // again in dataEntities, its later occurrences are skipped entirely and add no
            // messages, not even the data-change one. A repeated audited bill is checked again.
            if (!list.contains(billPK)) {
                // 判断当前单据是否是最新的数据
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                // An empty query result means no bill exists under this id any more. The message
                // is recorded, but the checks below still run on what loadSingle returns.
                this.isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                // Only billstatus "C" allows a row transition. Any other status skips the order
                // and entry checks for this bill and marks it in list.
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许执行至确认。", "TechnicsTplValidators_0", "bd-mpdm-opplugin"));
                    // Each message is followed by its own "\n" entry. addErrorMessage(int, List)
                    // forwards every element, separators included, as a separate message.
                    errors.add("\n");
                    list.add(billPK);
                } else {
                    // obj now holds the mftentryseq object, and its key, not the bill key, is what
                    // the order status check receives.
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("执行至确认", "TechnicsTplValidators_1", "bd-mpdm-opplugin"), obj.getPkValue(),
                        this.getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = (DynamicObject) entryCol.get(j);
                        for (Object object : message) {
                            // Matching relies on equals against values parsed from JSON, so an
                            // element matches only when its boxed type equals the entry key's
                            // type; an Integer 5 never equals a Long 5. The break stops at the
                            // first match, so an ID listed twice in the option is checked once.
                            if (entryObj.getPkValue().equals(object)) {
                                // Confirm accepts oprstatus "A" or "B" only.
                                ArrayList<String> status = new ArrayList<>(Arrays.asList( "B", "A"));
                                // A voided entry gets only the voided message here and its status
                                // is not checked. Release and start check the status regardless,
                                // so both messages can appear there.
                                if (entryObj.getBoolean("oprinvalid")) {
                                    // isPropManftech only chooses the message form. When true, the
                                    // message names the operation number alone; otherwise it also
                                    // names the sequence (oprparent).
                                    if(isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不能执行至确认（工序号：%1$s）。", "TechnicsTplValidators_455", "bd-mpdm-opplugin"), entryObj.getString("oprno")));
                                    }else  {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许执行至确认（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_155", "bd-mpdm-opplugin"), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                } else {
                                    if ("1002".equals(entryObj.getString("machiningtype"))) {
                                    }
                                    if (!status.contains(entryObj.getString("oprstatus"))) {
                                        if(isPropManftech()){
                                            errors.add(String.format(ResManager.loadKDString("工序状态为“创建”或“计划”时，才能执行至确认（工序号：%1$s）。", "TechnicsTplValidators_457", "bd-mpdm-opplugin"), entryObj.getString("oprno")));
                                        }else  {
                                            errors.add(String.format(ResManager.loadKDString("工序状态为“创建”或者“计划”时，才可执行至确认（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_157", "bd-mpdm-opplugin"), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                        }
                                        errors.add("\n");
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                this.addErrorMessage(i, errors);
            }
        }

    }

    private List<Object> getManftechEntryID() {
        List<Object> message;
        // An absent variable yields the empty default, which is treated the same as no selection.
        String optionValue = this.getOption().getVariableValue("operateOption", "");
        if (optionValue != null && !"".equals(optionValue)) {
            // The option value is parsed as a JSON array of selected entry IDs, and each element
            // keeps the type fastjson assigns to it.
            message = JSON.parseArray(optionValue, Object.class);
        } else {
            return null;
        }
        return message;
    }

    private void addErrorMessage(int i, List<String> errors) {
        for (String error : errors) {
            this.addErrorMessage(getDataEntities()[i], error);
        }
    }

    private void validDonothingRelease() {
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> message = this.getManftechEntryID();
        if (message == null) {
            return;
        }
        Set<String> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            // Entry IDs are gathered from the in-memory dataEntities of every bill before the
            // loop, so one report query covers the batch. Entries present only in the reloaded
            // bill are not part of this set.
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getString("id")).collect(Collectors.toSet()));
        }
        // One report lookup for all bills, done before the per-bill loop so it is not repeated per
        // bill.
        Map<Long, String> processReportMap = ReportUtil.getProcessReportByOprEntryId(oprEntryIds, "om_processreport");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            if (!list.contains(billPK)) {
                // 判断当前单据是否是最新的数据
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                this.isDataChange(errors, col);
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许执行至下达。", "TechnicsTplValidators_5", "bd-mpdm-opplugin"));
                    list.add(billPK);

                } else {
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("执行至下达", "TechnicsTplValidators_6", "bd-mpdm-opplugin"), obj.getPkValue(),
                        this.getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }

                    // Release and start run both the task-status and the business-status check on
                    // the order entry, while confirm runs only the task-status check.
                    StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(), CHECK_BIZ_STATUS, ResManager.loadKDString("执行至下达", "TechnicsTplValidators_6", "bd-mpdm-opplugin"), obj.getPkValue(),
                        this.getOrderBillName());
                    if (error1.length() > 0) {
                        errors.add(error1.toString());
                    }
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = (DynamicObject) entryCol.get(j);
                        for (Object object : message) {
                            if (entryObj.getPkValue().equals(object)) {
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if(isPropManftech()) {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不能执行至下达（工序号：%1$s）。", "TechnicsTplValidators_458", "bd-mpdm-opplugin"), entryObj.getString("oprno")));
                                    }else  {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许执行至下达（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_158", "bd-mpdm-opplugin"), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {
                                }
                                // Release accepts oprstatus "A", "B" or "C", and unlike confirm
                                // this is checked even for voided entries.
                                ArrayList<String> status = new ArrayList<>(Arrays.asList("A", "B", "C"));
                                if (!status.contains(entryObj.getString("oprstatus"))) {
                                    if(isPropManftech()){
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“计划”或“计划确认”时，才能执行至下达（工序号：%1$s）。", "TechnicsTplValidators_541", "bd-mpdm-opplugin"), entryObj.getString("oprno")));
                                    }else  {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“计划”或者“计划确认”时，才可执行至下达（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_241", "bd-mpdm-opplugin"), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                // The map is keyed by Long and holds entry IDs as its values, so
                                // the lookup is containsValue with the string form of the entry
                                // id. It scans the whole map for every selected entry.
                                if (processReportMap.containsValue(entryObj.getString("id"))) {
                                    if(isPropManftech()){
                                        errors.add(String.format(ResManager.loadKDString("工序已经汇报，不能反执行至下达（工序号：%1$s）。", "TechnicsTplValidators_656", "bd-mpdm-opplugin"), entryObj.getString("oprno")));
                                    }else  {
                                        errors.add(String.format(ResManager.loadKDString("工序已经汇报，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_356", "bd-mpdm-opplugin"), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                break;
                            }
                        }
                    }
                }
                this.addErrorMessage(i, errors);
            }
        }
    }

    /**
     * Only an empty result counts as a change; the row content itself is not compared.
     */
    private void isDataChange(List<String> errors, DynamicObjectCollection col) {
        if (col.size() == 0) {
            errors.add(ResManager.loadKDString("选中数据发生改变,请刷新后再操作。", "TechnicsTplValidators_10", "bd-mpdm-opplugin"));
            errors.add("\n");
            return;
        }

    }

    private void validDonothingStart() {
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> message = this.getManftechEntryID();
        if (message == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "=", billPK);
            if (!list.contains(billPK)) {
                // 判断当前单据是否是最新的数据
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                this.isDataChange(errors, col);

                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许执行至开工。", "TechnicsTplValidators_11", "bd-mpdm-opplugin"));
                    errors.add("\n");
                    list.add(billPK);
                } else {
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("执行至开工", "TechnicsTplValidators_12", "bd-mpdm-opplugin"), obj.getPkValue(), this.getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(), CHECK_BIZ_STATUS, ResManager.loadKDString("执行至开工", "TechnicsTplValidators_12", "bd-mpdm-opplugin"), obj.getPkValue(), this.getOrderBillName());
                    if (error1.length() > 0) {
                        errors.add(error1.toString());
                    }

                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = (DynamicObject) entryCol.get(j);

                        for (Object object : message) {
                            if (entryObj.getPkValue().equals(object)) {

                                // Start adds no "\n" separators after its entry messages.
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if(isPropManftech()){
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不能执行至开工（工序号：%1$s）。", "TechnicsTplValidators_542", "bd-mpdm-opplugin"), entryObj.getString("oprno")));
                                    }else  {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许执行至开工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_242", "bd-mpdm-opplugin"), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {
                                }
                                // This is String.contains, not equals, so an empty status passes
                                // as well as "D".
                                if (!"D".contains(entryObj.getString("oprstatus"))) {
                                    if(isPropManftech()){
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“下达”时，才能执行至开工（工序号：%1$s）。", "TechnicsTplValidators_544", "bd-mpdm-opplugin"), entryObj.getString("oprno")));
                                    }else  {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“下达”时，才可执行至开工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_244", "bd-mpdm-opplugin"), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                this.addErrorMessage(i, errors);
            }
        }

    }



}
