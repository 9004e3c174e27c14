/*
 * Checks a technics plan bill before the platform runs an operation on it, and posts each problem
 * with addErrorMessage on the selected data entity. A bill has operation rows in oprentryentity,
 * sequences in proentryentity, and activity and resource sub-rows. validate() picks a path by
 * operation key. Save, submit and audit inspect the bill in memory and the upstream order. Unaudit
 * and delete look for other plans that name these bills as parentplanid. Each donothing_* key goes
 * through row_operation to a transition check, which reloads the bill, requires billstatus C, asks
 * CheckManuOrderUtil about the upstream order row, then tests the oprstatus and oprinvalid of each
 * selected row.
 */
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
import java.math.BigDecimal;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import com.google.common.collect.Sets;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Validates technics plan operations: audit, delete, unaudit, save, submit and
 * the row-level "donothing" status transitions of the selected operations.
 */
public class TechnicsTplValidators extends AbstractValidator {

    /**
     * Mode string for CheckManuOrderUtil.checkManuOrderEntryStatus. Confirm, release and start
     * pass this constant, finish through unfinish pass the same text as a literal, and cancel and
     * uncancel make no order-row check at all. Changing the value here therefore reaches only the
     * first three callers.
     */
    private static final String CHECK_TASK_STATUS = "checkTaskStatus";
    /**
     * Second mode for the same utility. Only the forward transitions release, start, finish and
     * closed use it (finish and closed as a literal). Confirm and every reverse transition check
     * task status alone.
     */
    private static final String CHECK_BIZ_STATUS = "checkBizStatus";

	private static final Log logger = LogFactory.getLog(TechnicsTplValidators.class);

    @Override
    public void validate() {
        // The operation key selects exactly one branch. A key that matches no case adds no errors
        // from this class.
        String operate = this.getOperateKey();
        switch (operate) {
            // submitCheck walks the whole batch itself. Save and audit are instead called once per
            // index from the loops below.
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
                    // The upstream order service returns zero or more messages for this bill, and
                    // each one is posted as its own error before the parent-plan test runs. The
                    // helper swallows any failure and yields an empty list, so an unreachable
                    // service blocks nothing here.
                    List<String> list = mftOrderBizStatus(dataEntities[i].getDataEntity(), dataEntities[i].getDataEntity().getDataEntityType().getName());
                    for (String msg : list) {
                        this.addErrorMessage(dataEntities[i], msg);
                    }
                    // The parent-plan set is recomputed on every iteration. It covers the whole
                    // batch, so a bill is refused when any stored plan names it as parentplanid,
                    // whether or not that plan is in the batch.
                    this.unauditCheck(i, getParentPlanIds());
                }
                break;
            }
            case "delete": {
                // Delete uses the same lookup as unaudit but computes the set once, before the
                // loop, and then tests each bill's pk against it.
                Set<Long> ids = getParentPlanIds();
                for (int i = 0; i < dataEntities.length; i++) {
                    this.deleteCheck(i, ids);
                }
                break;
            }
            case "donothing_confirm": {
                // Each donothing_* key is passed on unchanged. row_operation matches the key a
                // second time to pick the per-transition check, so a new transition needs a case
                // in both switches.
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
        // Maintenance orders skip every row transition check, so none of these operations add
        // errors when the upstream order type resolves to pom_mroorder. The type comes from the
        // orderBillType option or an entity-key fallback (see getOrderBillType).
        if("pom_mroorder".equals(getOrderBillType()) )
        {
            return;
        }
        // A null result means operateOption was absent or empty. Every selected bill then gets the
        // same "please select operations" error, and no transition check runs, so no bill is
        // reloaded.
        List<Object> message = this.getManftechEntryID();
        if (message == null) {
            for (int i = 0; i < dataEntities.length; i++) {
                this.addErrorMessage(getDataEntities()[i], ResManager.loadKDString("请选择要执行的“工序”数据。", "TechnicsTplValidators_355", "bd-mpdm-opplugin"));
            }
            return;
        }
        // Each check below reads the selected row ids again through getManftechEntryID, and
        // reloads each bill from the database on its own.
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
        // Holds the pks of bills already reported as not audited. If the same pk appears again
        // later in the batch, the whole block is skipped, so that bill gets the status error once
        // and nothing else.
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> message = this.getManftechEntryID();
        if (message == null) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            // The filter matches the bill's own id. It is used only to see whether the stored bill
            // still exists.
            QFilter qfilter = new QFilter("id", "=", billPK);
            if (!list.contains(billPK)) {
                // 判断当前单据是否是最新的数据
                DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[]{qfilter}, "id");
                // An empty query result adds the "refresh and retry" message, but checking carries
                // on and the bill is still loaded below.
                this.isDataChange(errors, col);
                // The stored copy is loaded, not the client's in-memory entity, so billstatus and
                // row statuses are judged as last saved.
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, obj.getDataEntityType().getName());
                // Only an audited bill (billstatus C) gets row-level checks. Any other status adds
                // one error plus a newline separator, and the row loop is skipped.
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许执行至确认。", "TechnicsTplValidators_0", "bd-mpdm-opplugin"));
                    errors.add("\n");
                    list.add(billPK);
                } else {
                    // obj is reused to hold the upstream order row referenced by mftentryseq. Its
                    // pk identifies the row that checkManuOrderEntryStatus inspects.
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    // The utility returns a StringBuffer. Any non-empty text is added as a single
                    // error, whatever its contents.
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("执行至确认", "TechnicsTplValidators_1", "bd-mpdm-opplugin"), obj.getPkValue(),
                        this.getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    // Nested scan: for each row on the bill, look through the selected ids. Ids
                    // match by equals between the row pk object and the parsed JSON element, so
                    // the element's runtime type must match the pk's type, not just its numeric
                    // value.
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object object : message) {
                            if (entryObj.getPkValue().equals(object)) {
                                // Confirm is allowed only from oprstatus B or A. The error text
                                // names these as the "created" and "planned" states.
                                ArrayList<String> status = new ArrayList<>(Arrays.asList( "B", "A"));
                                // A voided row gets only the voided error. The status test sits in
                                // the else branch, so a voided row never gets both messages.
                                if (entryObj.getBoolean("oprinvalid")) {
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
                                // After the first matching id the scan moves to the next row. An
                                // id listed twice in the selection is checked once per row.
                                break;
                            }
                        }
                    }
                }
                // Each collected string, including the lone newline separators, is posted as a
                // separate message on entity i.
                this.addErrorMessage(i, errors);
            }
        }

    }

    /**
     * Gives the ids of the operation rows the user picked, or null when none were sent.
     */
    private List<Object> getManftechEntryID() {
        List<Object> message;
        // The operateOption variable is read with an empty default. Null or empty text yields
        // null, which every caller treats as "nothing selected".
        String optionValue = this.getOption().getVariableValue("operateOption", "");
        if (optionValue != null && !"".equals(optionValue)) {
            // Non-empty text must be a JSON array. fastjson keeps each element's natural JSON
            // type, so "[1,2]" yields two numeric elements, and text that is not an array makes
            // parseArray throw out of the validator.
            message = JSON.parseArray(optionValue, Object.class);
        } else {
            return null;
        }
        return message;
    }

    /**
     * Posts every string in errors against data entity i, in order, one message per element.
     */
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
        // Collects the ids of every operation row on every bill in the batch, not just the
        // selected ones, as strings. The reports can then be fetched in one call before the
        // per-bill loop.
        Set<String> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getString("id")).collect(Collectors.toSet()));
        }
        // One lookup for the whole batch against om_processreport. The test further down compares
        // each selected row's id string with the map's values, not its keys.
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
                // Unlike confirm, no newline separator is added after this message.
                if (!"C".equals(technicsBill.get("billstatus"))) {
                    errors.add(ResManager.loadKDString("工序计划未审核，不允许执行至下达。", "TechnicsTplValidators_5", "bd-mpdm-opplugin"));
                    list.add(billPK);

                } else {
                    // From here the upstream order row is checked twice, first for task status and
                    // then for business status. Either non-empty result becomes one error.
                    obj = technicsBill.getDynamicObject("mftentryseq");
                    StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(), CHECK_TASK_STATUS, ResManager.loadKDString("执行至下达", "TechnicsTplValidators_6", "bd-mpdm-opplugin"), obj.getPkValue(),
                        this.getOrderBillName());
                    if (error.length() > 0) {
                        errors.add(error.toString());
                    }

                    StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(), CHECK_BIZ_STATUS, ResManager.loadKDString("执行至下达", "TechnicsTplValidators_6", "bd-mpdm-opplugin"), obj.getPkValue(),
                        this.getOrderBillName());
                    if (error1.length() > 0) {
                        errors.add(error1.toString());
                    }
                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        for (Object object : message) {
                            if (entryObj.getPkValue().equals(object)) {
                                // A voided row gets its error and still falls through to the
                                // status and report tests below, so one row can collect up to
                                // three messages.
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
                                // Release accepts oprstatus "B" or "C", and unlike confirm
                                // this is checked even for voided entries.
                                ArrayList<String> status = new ArrayList<>(Arrays.asList("B", "C"));
                                if (!status.contains(entryObj.getString("oprstatus"))) {
                                    if(isPropManftech()){
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“计划”或“计划确认”时，才能执行至下达（工序号：%1$s）。", "TechnicsTplValidators_541", "bd-mpdm-opplugin"), entryObj.getString("oprno")));
                                    }else  {
                                        errors.add(String.format(ResManager.loadKDString("工序状态为“计划”或者“计划确认”时，才可执行至下达（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_241", "bd-mpdm-opplugin"), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    errors.add("\n");
                                }
                                // A row whose id appears among the report values gets the
                                // already-reported error, independently of its status.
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
     * col is the result of querying the bill's own id. Zero rows means no stored bill has that id
     * any more, so the user is asked to refresh; one or more rows adds nothing.
     */
    private void isDataChange(List<String> errors, DynamicObjectCollection col) {
        if (col.size() == 0) {
            errors.add(ResManager.loadKDString("选中数据发生改变,请刷新后再操作。", "TechnicsTplValidators_10", "bd-mpdm-opplugin"));
            errors.add("\n");
            return;
        }

    }

    private void validDonothingStart() {
        // Same skip set as in confirm: a pk that failed the audit test is not re-examined if it
        // occurs again in the batch.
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
                // Start also requires an audited bill before any order or row test. A failing bill
                // is recorded in list so a duplicate entry skips all work.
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
                    // Start checks business status as well as task status on the order row, like
                    // release.
                    StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(), CHECK_BIZ_STATUS, ResManager.loadKDString("执行至开工", "TechnicsTplValidators_12", "bd-mpdm-opplugin"), obj.getPkValue(), this.getOrderBillName());
                    if (error1.length() > 0) {
                        errors.add(error1.toString());
                    }

                    DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);

                        for (Object object : message) {
                            if (entryObj.getPkValue().equals(object)) {

                                // The voided error here has no newline separator and does not stop
                                // the status test, so a voided row can get both messages.
                                if (entryObj.getBoolean("oprinvalid")) {
                                    if(isPropManftech()){
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不能执行至开工（工序号：%1$s）。", "TechnicsTplValidators_542", "bd-mpdm-opplugin"), entryObj.getString("oprno")));
                                    }else  {
                                        errors.add(String.format(ResManager.loadKDString("工序已作废，不允许执行至开工（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_242", "bd-mpdm-opplugin"), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                }
                                if ("1002".equals(entryObj.getString("machiningtype"))) {
                                }
                                // This is String.contains on the literal "D". It passes for
                                // oprstatus "D" and also for an empty string; any other value such
                                // as "E" adds the error.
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

	/**
	 * 执行至完工
	 */
	private void validDonothingFinish() {
		// 已校验过ID集
		final LinkedHashSet<Object> list = new LinkedHashSet<>();
		// The same flow as start: selected ids, skip set, freshness query, audited-bill test, two
		// order-row checks, then per-row tests.
		List<Object> message = getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (!list.contains(billPK)) {
				// A bill whose entity type has no name is skipped with no errors and no database
				// access.
				if (null == obj.getDataEntityType().getName()) {
					continue;
				}
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
						new QFilter[] { qfilter }, "id");
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				// An unaudited bill gets one message plus separator and is added to the skip set.
				// The order-row and row checks below run only for billstatus C.
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(
							ResManager.loadKDString("工序计划未审核，不允许执行至完工。", "TechnicsTplValidators_16", "bd-mpdm-opplugin", new Object[0]));
					errors.add("\n");
					list.add(billPK);
				} else {
					obj = technicsBill.getDynamicObject("mftentryseq");
					// Task status of the upstream order row comes first. The business-status check
					// after it runs regardless of whether this one found anything.
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkTaskStatus", ResManager.loadKDString("执行至完工", "TechnicsTplValidators_17", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(),
							getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					// 校验工单业务状态
					StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkBizStatus", ResManager.loadKDString("执行至完工", "TechnicsTplValidators_17", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(),
							getOrderBillName());
					if (error1.length() > 0) {
						errors.add(error1.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object object : message) {
							// Rows not in the selection are passed over. Only a matching id
							// reaches the voided and status tests.
							if (!entryObj.getPkValue().equals(object)) {
								continue;
							}

							// Voided rows are reported but still go through the status test below,
							// so a voided row in a wrong state gets two messages.
							if (entryObj.getBoolean("oprinvalid")) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不能执行至完工（工序号：%1$s）。",
													"TechnicsTplValidators_545", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不允许执行至完工（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_245", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// Finish accepts oprstatus D or E. The error text names these as
							// "released" and "started"; any other value, including null, fails the
							// list test.
							ArrayList<String> status = new ArrayList<>(Arrays.asList("D", "E"));
							if (!status.contains(entryObj.getString("oprstatus"))) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“下达”或者“开工”时，才能执行至完工（工序号：%1$s）。",
													"TechnicsTplValidators_547", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“下达”或者“开工”时，才可执行至完工（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_247", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							// Leaves the id scan for this row once it has been checked, so a
							// repeated id does not double the messages.
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 执行至关闭
	 */
	private void validDonothingClosed() {
		// 已校验过ID集
		final LinkedHashSet<Object> list = new LinkedHashSet<>();
		// Closing follows the same order as finish, including both order-row checks.
		List<Object> message = getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (!list.contains(billPK)) {
				// Bills whose entity type name is null are skipped before any query runs.
				if (null == obj.getDataEntityType().getName()) {
					continue;
				}
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
						new QFilter[] { qfilter }, "id");
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(
							ResManager.loadKDString("工序计划未审核，不允许执行至关闭。", "TechnicsTplValidators_21", "bd-mpdm-opplugin", new Object[0]));
					errors.add("\n");
					list.add(billPK);
				} else {
					obj = technicsBill.getDynamicObject("mftentryseq");
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkTaskStatus", ResManager.loadKDString("执行至关闭", "TechnicsTplValidators_22", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(),
							getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					// 校验工单业务状态
					StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkBizStatus", ResManager.loadKDString("执行至关闭", "TechnicsTplValidators_22", "bd-mpdm-opplugin", new Object[0]), obj.getPkValue(),
							getOrderBillName());
					if (error1.length() > 0) {
						errors.add(error1.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object object : message) {
							if (!entryObj.getPkValue().equals(object)) {
								continue;
							}
							if (entryObj.getBoolean("oprinvalid")) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不能执行至关闭（工序号：%1$s）。",
													"TechnicsTplValidators_548", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不允许执行至关闭（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_248", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// String.contains on "F": only "F" or an empty string passes. The
							// error text calls F "finished", so a row is closed only from that
							// state.
							if (!"F".contains(entryObj.getString("oprstatus"))) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“完工”时，才能执行至关闭（工序号：%1$s）。",
													"TechnicsTplValidators_550", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“完工”时，才可执行至关闭（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_250", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 反执行至计划
	 */
	private void validDonothingUnplan() {
		// 已校验过ID集
		final LinkedHashSet<Object> list = new LinkedHashSet<>();
		// Reverse transition back to plan. It checks only task status on the order row, not
		// business status.
		List<Object> message = getManftechEntryID();
		if (message == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (!list.contains(billPK)) {
				if (null == obj.getDataEntityType().getName()) {
					continue;
				}
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
						new QFilter[] { qfilter }, "id");
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				// The bill must still be audited to undo row states. A failure marks the pk so a
				// later duplicate is skipped.
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(
							ResManager.loadKDString("工序计划未审核，不允许反执行至计划。", "TechnicsTplValidators_26", "bd-mpdm-opplugin", new Object[0]));
					errors.add("\n");
					list.add(billPK);
				} else {
					obj = technicsBill.getDynamicObject("mftentryseq");
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkTaskStatus", ResManager.loadKDString("反执行至计划", "TechnicsTplValidators_27", "bd-mpdm-opplugin", new Object[0]),
							obj.getPkValue(), getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}

					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object object : message) {
							if (!entryObj.getPkValue().equals(object)) {
								continue;
							}

							if (entryObj.getBoolean("oprinvalid")) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不能反执行至计划（工序号：%1$s）。",
													"TechnicsTplValidators_551", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不允许反执行至计划（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_251", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// Any of C through G is accepted. The error text lists "plan
							// confirmed", "released", "started", "finished" and "closed", so every
							// state after plan can go back to it.
							ArrayList<String> status = new ArrayList<>(Arrays.asList("C", "D", "E", "F", "G"));
							if (!status.contains(entryObj.getString("oprstatus"))) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString(
													"工序状态为“计划确认”、“下达”、“开工”、“完工”或者“关闭”时，才能反执行至计划（工序号：%1$s）。",
													"TechnicsTplValidators_553", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString(
													"工序状态为“计划确认”、“下达”、“开工”、“完工”或者“关闭”时，才可反执行至计划（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_253", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 反执行至确认
	 */
	private void validDonothingUnconfirm() {
		// 已校验过ID集
		final LinkedHashSet<Object> list = new LinkedHashSet<>();
		// Reverse transition to confirm. The structure matches unplan, with a narrower set of
		// allowed statuses.
		List<Object> message = getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (!list.contains(billPK)) {
				if (null == obj.getDataEntityType().getName()) {
					continue;
				}
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
						new QFilter[] { qfilter }, "id");
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				if (!"C".equals(technicsBill.get("billstatus"))) {
					// No newline separator follows this message, unlike the other reverse checks.
					errors.add(String.format(
							ResManager.loadKDString("工序计划未审核，不允许反执行至确认。", "TechnicsTplValidators_31", "bd-mpdm-opplugin", new Object[0])));
					list.add(billPK);
				} else {
					obj = technicsBill.getDynamicObject("mftentryseq");
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(getOrderBillType(),
							"checkTaskStatus", ResManager.loadKDString("反执行至确认", "TechnicsTplValidators_32", "bd-mpdm-opplugin", new Object[0]),
							obj.getPkValue(), getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object object : message) {
							if (!entryObj.getPkValue().equals(object)) {
								continue;
							}

							if (entryObj.getBoolean("oprinvalid")) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不能反执行至确认（工序号：%1$s）。",
													"TechnicsTplValidators_554", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序已作废，不允许反执行至确认（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_254", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
								errors.add("\n");
							}
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// Allowed states are D, E, F and G. Unlike most checks, the status
							// error here is not followed by a separator.
							ArrayList<String> status = new ArrayList<>(Arrays.asList("D", "E", "F", "G"));
							if (!status.contains(entryObj.getString("oprstatus"))) {
								if (isPropManftech()) {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“下达”、“开工”、“完工”或者“关闭”时，才能反执行至确认（工序号：%1$s）。",
													"TechnicsTplValidators_556", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprno")));
								} else {
									errors.add(String.format(
											ResManager.loadKDString("工序状态为“下达”、“开工”、“完工”或者“关闭”时，才可反执行至确认（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_256", "bd-mpdm-opplugin", new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
								}
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * Reverse transition to release. Skipped and nameless bills are handled with continue instead
	 * of a surrounding if, but the order of checks is the same.
	 */
	private void validDonothingUnrelase() {
		LinkedHashSet<Object> list = new LinkedHashSet<>();
		List<Object> message = this.getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			// A pk already reported as unaudited is skipped entirely, and no message is posted for
			// it again.
			if (list.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() == null) {
				continue;
			}
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
					new QFilter[] { qfilter }, "id");
			this.isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());
			// An unaudited bill gets the message plus separator and is added to the skip set
			// before the order check is bypassed.
			if (!"C".equals(technicsBill.get("billstatus"))) {
				errors.add(ResManager.loadKDString("工序计划未审核，不允许反执行至下达。",
						"TechnicsTplValidators_36", "bd-mpdm-opplugin", new Object[0]));
				errors.add("\n");
				list.add(billPK);
			} else {
				obj = technicsBill.getDynamicObject("mftentryseq");
				// Only the task-status mode is checked on the upstream order row for reverse
				// transitions.
				StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						"checkTaskStatus", ResManager.loadKDString("反执行至下达",
								"TechnicsTplValidators_37", "bd-mpdm-opplugin", new Object[0]),
						obj.getPkValue(), this.getOrderBillName());
				if (error.length() > 0) {
					errors.add(error.toString());
				}
				DynamicObjectCollection entryCol = technicsBill
						.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); ++j) {
					DynamicObject entryObj = entryCol.get(j);
					for (Object object : message) {
						if (!entryObj.getPkValue().equals(object)) {
							continue;
						}
						if (entryObj.getBoolean("oprinvalid")) {
							if (this.isPropManftech()) {
								errors.add(String.format(ResManager.loadKDString("工序已作废，不能反执行至下达（工序号：%1$s）。",
										"TechnicsTplValidators_557", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序已作废，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_257", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						if ("1002".equals(entryObj.getString("machiningtype"))) {
						}
						// Only rows in E, F or G may return to release. For example, a selected
						// row in D fails here even though it is already released.
						final ArrayList<String> status = new ArrayList<String>(Arrays.asList("E", "F", "G"));
						if (!status.contains(entryObj.getString("oprstatus"))) {
							if (this.isPropManftech()) {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“开工”、“完工”或者“关闭”时，才能反执行至下达（工序号：%1$s）。",
												"TechnicsTplValidators_559", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“开工”、“完工”或者“关闭”时，才可反执行至下达（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_259", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						break;
					}
				}
			}
			this.addErrorMessage(i, errors);
		}
	}

	/**
	 * Reverse transition to start. It follows the same steps as unrelease, with an allowed set of
	 * F or G.
	 */
	private void validDonothingUnstart() {
		LinkedHashSet<Object> list = new LinkedHashSet<>();
		List<Object> message = this.getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (list.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() == null) {
				continue;
			}
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
					new QFilter[] { qfilter }, "id");
			this.isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());
			// Requires billstatus C. Otherwise one message and separator are added and the pk goes
			// into the skip set.
			if (!"C".equals(technicsBill.get("billstatus"))) {
				errors.add(ResManager.loadKDString("工序计划未审核，不允许反执行至开工。",
						"TechnicsTplValidators_41", "bd-mpdm-opplugin", new Object[0]));
				errors.add("\n");
				list.add(billPK);
			} else {
				obj = technicsBill.getDynamicObject("mftentryseq");
				StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						"checkTaskStatus", ResManager.loadKDString("反执行至开工",
								"TechnicsTplValidators_42", "bd-mpdm-opplugin", new Object[0]),
						obj.getPkValue(), this.getOrderBillName());
				if (error.length() > 0) {
					errors.add(error.toString());
				}
				DynamicObjectCollection entryCol = technicsBill
						.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); ++j) {
					DynamicObject entryObj = entryCol.get(j);
					for (Object object : message) {
						if (!entryObj.getPkValue().equals(object)) {
							continue;
						}
						if (entryObj.getBoolean("oprinvalid")) {
							if (this.isPropManftech()) {
								errors.add(String.format(ResManager.loadKDString("工序已作废，不能反执行至开工（工序号：%1$s）。",
										"TechnicsTplValidators_560", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序已作废，不允许反执行至开工（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_260", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						if ("1002".equals(entryObj.getString("machiningtype"))) {
						}
						// F or G are accepted. A row in E, already started, is refused because
						// nothing needs undoing.
						final ArrayList<String> status = new ArrayList<String>(Arrays.asList("F", "G"));
						if (!status.contains(entryObj.getString("oprstatus"))) {
							if (this.isPropManftech()) {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“完工”或者“关闭”时，才能反执行至开工（工序号：%1$s）。",
												"TechnicsTplValidators_562", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“完工”或者“关闭”时，才可反执行至开工（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_262", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						break;
					}
				}
			}
			this.addErrorMessage(i, errors);
		}
	}

	/**
	 * Reverse transition to finish. Only rows in G may go back.
	 */
	private void validDonothingUnfinish() {
		LinkedHashSet<Object> list = new LinkedHashSet<>();
		List<Object> message = this.getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			// Here the freshness query is issued before the skip tests. Its result is only
			// consulted if the bill is not skipped below.
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
					new QFilter[] { qfilter }, "id");
			if (list.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() == null) {
				continue;
			}
			this.isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());
			// An unaudited bill gets one message plus separator and is marked so a repeated pk is
			// skipped.
			if (!"C".equals(technicsBill.get("billstatus"))) {
				errors.add(ResManager.loadKDString("工序计划未审核，不允许反执行至完工。",
						"TechnicsTplValidators_46", "bd-mpdm-opplugin", new Object[0]));
				errors.add("\n");
				list.add(billPK);
			} else {
				obj = technicsBill.getDynamicObject("mftentryseq");
				StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						"checkTaskStatus", ResManager.loadKDString("反执行至完工",
								"TechnicsTplValidators_47", "bd-mpdm-opplugin", new Object[0]),
						obj.getPkValue(), this.getOrderBillName());
				if (error.length() > 0) {
					errors.add(error.toString());
				}
				DynamicObjectCollection entryCol = technicsBill
						.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); ++j) {
					DynamicObject entryObj = entryCol.get(j);
					for (Object object : message) {
						if (!entryObj.getPkValue().equals(object)) {
							continue;
						}
						if (entryObj.getBoolean("oprinvalid")) {
							if (this.isPropManftech()) {
								errors.add(String.format(ResManager.loadKDString("工序已作废，不能反执行至完工（工序号：%1$s）。",
										"TechnicsTplValidators_563", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序已作废，不允许反执行至完工（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_263", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						if ("1002".equals(entryObj.getString("machiningtype"))) {
						}
						// String.contains on "G": only "G" or an empty string passes. The error
						// text names G as "closed".
						if (!"G".contains(entryObj.getString("oprstatus"))) {
							if (this.isPropManftech()) {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“关闭”时，才能反执行至完工（工序号：%1$s）。",
												"TechnicsTplValidators_565", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprno")));
							} else {
								errors.add(String.format(
										ResManager.loadKDString("工序状态为“关闭”时，才可反执行至完工（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_265", "bd-mpdm-opplugin", new Object[0]),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
							}
							errors.add("\n");
						}
						break;
					}
				}
			}
			this.addErrorMessage(i, errors);
		}
	}

	/**
	 * Voiding checks only the selected rows. It has no audited-bill test and no upstream order
	 * check, so it also runs on bills that are not yet audited.
	 */
	private void validDonothingCancel() {
		LinkedHashSet<Object> list = new LinkedHashSet<>();
		List<Object> message = this.getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (list.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() == null) {
				continue;
			}
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
					new QFilter[] { qfilter }, "id");
			// The freshness message is still added when the bill has vanished, but the rows are
			// read from the reloaded bill regardless.
			this.isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());
			DynamicObjectCollection entryCol = technicsBill
					.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); ++j) {
				DynamicObject entryObj = entryCol.get(j);
				for (Object object : message) {
					if (!entryObj.getPkValue().equals(object)) {
						continue;
					}
					// A row can be voided only in A, B or C. The two checks here are independent,
					// so a voided row in state D gets both the state error and the already-voided
					// error.
					final ArrayList<String> status = new ArrayList<String>(Arrays.asList("A", "B", "C"));
					if (!status.contains(entryObj.getString("oprstatus"))) {
						if (this.isPropManftech()) {
							errors.add(String.format(
									ResManager.loadKDString("作废不成功，状态为“创建”、“计划”或者“计划确认”时才能作废（工序号：%1$s）。",
											"TechnicsTplValidators_566", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprno")));
						} else {
							errors.add(String.format(
									ResManager.loadKDString("工序状态为“创建”、“计划”或者“计划确认”时，才可作废（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_266", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprparent"),
									entryObj.getString("oprno")));
						}
					}
					if ("1002".equals(entryObj.getString("machiningtype"))) {
					}
					// A row that is already voided cannot be voided again. This test runs after
					// the state test, so its message comes second.
					if (entryObj.getBoolean("oprinvalid")) {
						if (this.isPropManftech()) {
							errors.add(String.format(ResManager.loadKDString("工序已作废，不能重复作废（工序号：%1$s）。",
									"TechnicsTplValidators_568", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprno")));
						} else {
							errors.add(String.format(
									ResManager.loadKDString("工序已作废，不允许重复作废（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_268", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprparent"),
									entryObj.getString("oprno")));
						}
					}
					break;
				}
			}
			this.addErrorMessage(i, errors);
		}
	}

	/**
	 * Un-voiding likewise checks only the selected rows, with no bill status or order check.
	 */
	private void validDonothingUnCancel() {
		LinkedHashSet<Object> list = new LinkedHashSet<>();
		List<Object> message = this.getManftechEntryID();
		if (message == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; ++i) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (list.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() == null) {
				continue;
			}
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id",
					new QFilter[] { qfilter }, "id");
			this.isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());
			DynamicObjectCollection entryCol = technicsBill
					.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); ++j) {
				DynamicObject entryObj = entryCol.get(j);
				String oprparent = "prop_manftech".equalsIgnoreCase(this.getEntityKey()) ? ""
						: ("[" + entryObj.getString("oprparent") + "]");
				for (Object object : message) {
					if (!entryObj.getPkValue().equals(object)) {
						continue;
					}
					// The only rule is that the selected row must currently be voided. A row with
					// oprinvalid false gets the error.
					if (!entryObj.getBoolean("oprinvalid")) {
						if (this.isPropManftech()) {
							errors.add(String.format(ResManager.loadKDString("工序未作废，不能反作废（工序号：%1$s）。",
									"TechnicsTplValidators_569", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprno")));
						} else {
							errors.add(String.format(
									ResManager.loadKDString("工序未作废，不允许反作废（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_269", "bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprparent"),
									entryObj.getString("oprno")));
						}
					}
					if ("1002".equals(entryObj.getString("machiningtype"))) {
					}
					break;
				}
			}
			this.addErrorMessage(i, errors);
		}
	}

	@Override
	public Set<String> preparePropertys() {
		return super.preparePropertys();
	}

	
	/**
	 * The pk goes through its string form, so it must be numeric text. For example, pk 1001
	 * matches the set entry 1001L and the bill is refused.
	 */
	private void unauditCheck(int i, Set<Long> ids) {
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		//反审核时，如果存在下游工序计划，则中断操作
		if (ids.contains(Long.parseLong(obj.getPkValue().toString()))) {
			// One message per bill; the unaudit loop has already posted any order-service messages
			// before this one.
			this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("存在下游工序计划,不允许反审核。", "TechnicsTplValidators_72", "bd-mpdm-opplugin", new Object[0]));
		}

	}
	
	/**
	 * Same test as unaudit against the set computed once in validate, for example refusing to
	 * delete a plan that another stored plan points to.
	 */
	private void deleteCheck(int i, Set<Long> ids) {
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		//删除时，如果存在下游工序计划，则中断操作
		if (ids.contains(Long.parseLong(obj.getPkValue().toString()))) {
			this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("存在下游工序计划,不允许删除。", "TechnicsTplValidators_74", "bd-mpdm-opplugin", new Object[0]));
		}

	}

	/** <p>Title: getParentPlanIds</p>  
	 * <p>Description:获取存在下游工序计划的当前工序计划ID</p>  
	 * @return 有下游工序计划的工序计划ID 
	 */
    private Set<Long> getParentPlanIds() {
        //工艺计划的ID
        Set<String> technicsIds = new HashSet<>(16);
        //下游工序计划ID
        Set<Long> ids = new HashSet<>();
        // Every pk is collected as a string because the parentplanid filter uses "in" with string
        // values.
        for (int i = 0; i < this.dataEntities.length; i++) {
        	technicsIds.add(this.dataEntities[i].getDataEntity().getPkValue().toString());
        }
        if (technicsIds.isEmpty()) {
        	return ids;
        }
        // Returns the pks of this batch that some record names as its parentplanid. An empty
        // batch returns before dataEntities[0] is touched.
        String algoKey = "kd.bd.mpdm.opplugin.manufacturemodel.TechnicsTplValidators.getParentPlanIds";

        // The query runs on the entity type of the first bill only, so all bills in the batch are
        // expected to share one type. The DataSet is closed by try-with-resources even if reading
        // throws.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, this.dataEntities[0].getDataEntity().getDataEntityType().getName(),
                "parentplanid", new QFilter("parentplanid", "in", technicsIds).toArray(), null)) {
            for (Row row : dataset) {
                // Each referenced parent id is added once; the set keeps duplicate references from
                // showing twice.
                ids.add(row.getLong("parentplanid"));
            }
        }
        return ids;
    }
    
	/** <p>Title: auditCheck</p>  
	 * <p>Description:审核校验，上游订单须已审核</p>  
	 * @param i 
	 */
	private void auditCheck(int i) {
		// Audit needs the upstream order to be audited. The option check below can turn this off
		// for the whole call.
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		// containsVariable tests only whether the variable is present. Any value, even "false",
		// skips the upstream check.
		if (this.getOption().containsVariable("autoAudit")) {
            return;
        }

		// Filters the upstream order by the row the plan's mftentryseq points to. The second
		// filter requires the order's billstatus to be C.
		QFilter filter = new QFilter("treeentryentity.id", "in", obj.getDynamicObject("mftentryseq").getPkValue());// 生产订单分录
        QFilter filter1 = new QFilter("billstatus", "=", "C");// 生产订单单据状态
        // exists runs on the order entity chosen by getOrderBillType. If no audited order contains
        // that row, the error names the order by getOrderBillName.
        boolean isExist = ORM.create().exists(this.getOrderBillType(), new QFilter[] {
                filter, filter1 });
        if (!isExist) {
			this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("上游%1$s未审核。", "TechnicsTplValidators_198", "bd-mpdm-opplugin", new Object[0]), this.getOrderBillName()));
		}

	}

	/** <p>Title: saveCheck</p>  
	 * <p>Description:保存校验</p>
	 * @param operate
	 * @param i
	 */
	private void saveCheck(String operate,int i) {
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		obj.getDynamicObject("material");
		String orderEntityName = this.getOrderBillType();
		DynamicObject processroute = obj.getDynamicObject("processroute");
		if ("prop_mftorder".equalsIgnoreCase(orderEntityName)) {
			processroute = obj.getDynamicObject("programme");
		}
		// Header checks run first for every entity type, including the order-row presence,
		// duplicate-plan and unit-conversion tests.
		checkHead(obj,operate,i);//检查表头
		// Maintenance technics bills (sfc_mromanuftech) stop after the header checks. Their rows
		// are not validated on save.
		if (!dataEntities[i].getDataEntity().getDataEntityType().getName().equals("sfc_mromanuftech")) {
			DynamicObjectCollection entryCol = obj
					.getDynamicObjectCollection("oprentryentity");
			if (entryCol.size() > 0) {
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject entryObj = entryCol.get(j);
					// A null quantity and a zero quantity get the same message. compareTo ignores
					// scale, so a stored 0.00 counts as zero too.
					if (this.isNull(entryObj.get("headqty"))
							|| entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
						if (isPropManftech()) {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“表头数量”不能为 0（工序号：%1$s）。", "TechnicsTplValidators_490", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprno")));
							
						} else {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_190", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprparent"),
												entryObj.getString("oprno")));
							
						}

					}
					// The operation quantity is checked the same way: null or any zero value such
					// as 0.000 is refused.
					if (this.isNull(entryObj.get("operationqty"))
							|| entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
						if (isPropManftech()) {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“工序数量”不能为 0（工序号：%1$s）。", "TechnicsTplValidators_491", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprno")));
							
						} else {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_191", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprparent"),
												entryObj.getString("oprno")));
							
						}
					}
					// isNull on a reference object checks only for null. A unit row that exists
					// but has a blank name passes.
					if (this.isNull(entryObj.getDynamicObject("headunit"))) {
						if (isPropManftech()) {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“表头单位”不能为空（工序号：%1$s）。", "TechnicsTplValidators_571", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprno")));
							
						} else {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_271", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprparent"),
												entryObj.getString("oprno")));
							
						}
					}
					// The activity requirement applies only when the header has a transaction
					// type.
					if (!this.isNull(obj
							.getDynamicObject("transactiontype"))) {
						DynamicObjectCollection subEntryCol = entryObj
								.getDynamicObjectCollection("actsubentryentity");
						// For prop_manftech bills, only rows marked isstage need at least one
						// activity. For other types, every row does. The type name here comes from
						// the data entity, not the operation's entity key.
						if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech") && (!"prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName()) || entryObj.getBoolean("isstage")) && subEntryCol.size() == 0) {
							if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("请至少录入一条工序活动（工序号：%1$s）。", "TechnicsTplValidators_326", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprno")));
							} else {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("工序至少录入一条工序活动（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_306", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprparent"),
													entryObj.getString("oprno")));
								
							}
						}
					}
					// For prop_manftech bills, a row without isstage skips to the next row with
					// continue, so its activity sub-rows are not checked at all. Stage rows must
					// have a control strategy.
					if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
						if (!entryObj.getBoolean("isstage")) {
							continue;
						}
						if (entryObj.getDynamicObject("oprctrlstrategy") == null) {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("“工序控制策略”不能为空（工序号：%1$s）。", "TechnicsTplValidators_320", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprno")));
							
						}
					}
					DynamicObjectCollection subEntryCol = entryObj
							.getDynamicObjectCollection("actsubentryentity");
					// Each activity sub-row needs a stage and both formulas. Which message wording
					// is used depends on isPropManftech, which tests the operation's entity key
					// rather than the data type name.
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = subEntryCol.get(k);
						
						if (isPropManftech()) {
							if (this.isNull(subEntryObj.getString("processstage"))) {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("工序活动分录的“工序阶段”不能为空（工序号：%1$s）。", "TechnicsTplValidators_494", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprno")));
								


							}
							// Both formula fields, actstandardformula and actstandardformula1, use
							// the same message key. A sub-row missing both posts that message
							// twice.
							if (this.isNull(subEntryObj
								.getDynamicObject("actstandardformula"))) {
							this.addErrorMessage(
									this.dataEntities[i],
										String.format(ResManager.loadKDString("请填写工序活动的“标准公式”（工序号：%1$s）。", "TechnicsTplValidators_495", "bd-mpdm-opplugin", new Object[0]),
												entryObj.getString("oprno")));
								
							}
							if (this.isNull(subEntryObj
									.getDynamicObject("actstandardformula1"))) {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("请填写工序活动的“标准公式”（工序号：%1$s）。", "TechnicsTplValidators_495", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprno")));
									
								}
						} else {
							if (this.isNull(subEntryObj.getString("processstage"))) {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("工序活动分录的“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_194", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprparent"),
													entryObj.getString("oprno")));
									
								}
								if (this.isNull(subEntryObj
									.getDynamicObject("actstandardformula"))) {
								this.addErrorMessage(
										this.dataEntities[i],
											String.format(ResManager.loadKDString("工序活动分录的“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_195", "bd-mpdm-opplugin", new Object[0]),
													entryObj.getString("oprparent"),
													entryObj.getString("oprno")));
									
								}
								if (this.isNull(subEntryObj
										.getDynamicObject("actstandardformula1"))) {
									this.addErrorMessage(
											this.dataEntities[i],
												String.format(ResManager.loadKDString("工序活动分录的“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_195", "bd-mpdm-opplugin", new Object[0]),
														entryObj.getString("oprparent"),
														entryObj.getString("oprno")));
										
									}
						}

					}
				}

			}
		}

	}
	
	/** <p>Title: checkHead</p>  
	 * <p>Description:校验表头</p>  
	 * @param obj
	 * @param operate
	 * @param i
	 */
	private void checkHead(DynamicObject obj,String operate,int i) {
		// Shared header checks for save and submit. Each missing field adds its own message, so
		// one bill can collect several.
		if (this.isNull(obj
				.getDynamicObject("org"))) {
			this. addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“生产组织”不能为空。", "TechnicsTplValidators_129", "bd-mpdm-opplugin", new Object[0]));
			
		}

		// A billno made only of spaces counts as missing, because isNull trims strings before
		// testing their length.
		if (this.isNull(obj.getString("billno"))) {
			this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“单据编码”不能为空。", "TechnicsTplValidators_130", "bd-mpdm-opplugin", new Object[0]));
			
		}

		if (this.isNull(obj.getDynamicObject("billtype"))) {
			this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“单据类型”不能为空。", "TechnicsTplValidators_131", "bd-mpdm-opplugin", new Object[0]));
			
		}
		// The empty-row message names the upstream order type by getOrderBillName, for example
		// "生产工单行号不能为空".
		if (this.isNull(obj.getDynamicObject("mftentryseq"))) {
			String info = String.format(ResManager.loadKDString("%1$s行号不能为空。", "TechnicsTplValidators_310", "bd-mpdm-opplugin", new Object[0]),
					this.getOrderBillName());
			this.addErrorMessage(this.dataEntities[i], info);
		}
		// Only a bill with an order row can be tested for a duplicate plan; the null case has
		// already been reported above.
		if (!this.isNull(obj.getDynamicObject("mftentryseq"))) {
			if (this.isExistsManuftech(obj)) {
				this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("%1$s行号已存在工序计划。", "TechnicsTplValidators_196", "bd-mpdm-opplugin", new Object[0]), this.getOrderBillName()));
			}
		}
		// The unit conversion check runs last and reads the same header fields again.
		checkUnit(obj,operate,i);
	}

	/** <p>Title: checkUnit</p>  
	 * <p>Description:检查单位</p>  
	 * @param obj
	 * @param operate
	 * @param i
	 */
	private void checkUnit(DynamicObject obj,String operate,int i) {
		// Without a process route there is nothing to compare, so no unit error is possible.
		DynamicObject processRoute = obj.getDynamicObject("processroute");// 工艺路线
		if (processRoute == null) {
			return;
		}
		// The route on the bill is replaced by the fully loaded route from
		// MsProcessRouteQueryHelper's cache. Its processentry rows are what get compared.
		processRoute = MsProcessRouteQueryHelper.getDataCacheByID(processRoute.getPkValue());
		DynamicObject mftEntrySeq = obj.getDynamicObject("mftentryseq");
		if (mftEntrySeq == null) {
			return;
		}
		// The order header id and the order row id together select one row of the upstream order.
		QFilter filter = new QFilter("id", "=", obj.getLong("manufactureorderid"));// 生产订单
		filter.and(new QFilter("treeentryentity.id", "=", mftEntrySeq.getPkValue()));// 生产订单分录
		// queryOne returns null when no such order row exists. The code below tolerates that by
		// passing null material and unit ids on.
		DynamicObject object = QueryServiceHelper.queryOne(this.getOrderBillType(), // 上游订单
				"treeentryentity.materielmasterid,treeentryentity.baseunit",
				new QFilter[] { filter });

		// The bill's own base unit wins. The order row's base unit is loaded from bd_measureunits
		// only when the bill has none and the order row's unit id is greater than 0.
		DynamicObject baseUnit = obj.getDynamicObject("baseunit");// 基本单位
		if (baseUnit == null && object != null && object.getLong("treeentryentity.baseunit") > 0) {
			baseUnit = BusinessDataServiceHelper.loadSingleFromCache(object.getLong("treeentryentity.baseunit"),
					"bd_measureunits");
		}
		// A single space stands in for a missing name, so the message still formats even when no
		// unit is known.
		String baseUnitName = (baseUnit != null && baseUnit.getString("name") != null) ? baseUnit.getString("name") : " ";
		DynamicObjectCollection processEntry = processRoute.getDynamicObjectCollection("processentry");
		for (DynamicObject process : processEntry) {
			DynamicObject headUnit = process.getDynamicObject("headunit");// 表头单位
			String headUnitName = (headUnit != null && headUnit.getString("name") != null)
					? headUnit.getString("name") : " ";
			// A conversion rate is requested for every route row, from the material's base unit to
			// that row's head unit. Any argument may be null.
			BigDecimal unitRateConvert = MPDMMftGenStocksUtils.getUnitRateConvert((object == null) ? null
					: Long.valueOf(object.getLong("treeentryentity.materielmasterid")), (baseUnit == null) ? null : Long.valueOf(baseUnit.getLong("id")),
					(headUnit == null) ? null : Long.valueOf(headUnit.getLong("id")));
			// A zero rate means no conversion exists. For example, a route with three rows where
			// two lack a conversion adds two messages to the bill.
			if (BigDecimal.ZERO.compareTo(unitRateConvert) == 0) {
				
				// The operation word goes into the message. checkUnit is reached only through
				// checkHead, which only save and submit call, so in practice only the first two
				// words appear.
				String value = "save".equals(operate) ? ResManager.loadKDString("保存", "TechnicsTplValidators_66", "bd-mpdm-opplugin", new Object[0]) 
						: "submit".equals(operate) ? ResManager.loadKDString("提交", "TechnicsTplValidators_67", "bd-mpdm-opplugin", new Object[0]) 
						: "audit".equals(operate) ? ResManager.loadKDString("审核", "TechnicsTplValidators_68", "bd-mpdm-opplugin", new Object[0])
						: "unaudit".equals(operate) ? ResManager.loadKDString("反审核", "TechnicsTplValidators_69", "bd-mpdm-opplugin", new Object[0])
						: "delete".equals(operate) ? ResManager.loadKDString("删除", "TechnicsTplValidators_70", "bd-mpdm-opplugin", new Object[0]) : "";
				this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺路线的表头单位（%1$s）和物料的基本单位（%2$s）不存在单位换算关系，%3$s失败。", "TechnicsTplValidators_197", "bd-mpdm-opplugin", new Object[0]), headUnitName, baseUnitName, value));
					
			}
		}
	}
	

	/**
	 * Checks made only on submit: header quantities, times and types, sequences, every operation
	 * row, and its resource and activity sub-rows.
	 */
	private void submitCheck(String operate) {
		Sets.newHashSet("om_mfttechnics", "sfc_mromanuftech");
		String entityName = "";
		// The entity type of the first bill decides for the whole batch whether the sequence
		// checks apply. An empty batch leaves it as an empty string.
		if (dataEntities.length > 0) {
			entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
		}
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i].getDataEntity();
			checkHead(obj, operate, i);
			// 只有在提交的时候才判断数量
			if (isNull(obj.getBigDecimal("qty")) || obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("“数量”不能为0。", "TechnicsTplValidators_132", "bd-mpdm-opplugin", new Object[0]));
			}

			if (isNull(obj.getDynamicObject("transactiontype"))) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("“事务类型”不能为空。", "TechnicsTplValidators_133", "bd-mpdm-opplugin", new Object[0]));
			}
			if (isNull(obj.get("planstarttime"))) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("“计划开工时间”不能为空。", "TechnicsTplValidators_134", "bd-mpdm-opplugin", new Object[0]));
			}

			if (isNull(obj.get("planfinishtime"))) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("“计划完工时间”不能为空。", "TechnicsTplValidators_135", "bd-mpdm-opplugin", new Object[0]));
			}

			if (isNull(obj.getString("plantype"))) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("“计划类型”不能为空。", "TechnicsTplValidators_136", "bd-mpdm-opplugin", new Object[0]));
			}

			// 生产数据模板不要校验工序序列信息
			if (!"prop_manftech".equalsIgnoreCase(entityName)) {
				DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("proentryentity");
				if (entryCol.size() == 0) {
					addErrorMessage(dataEntities[i],
							ResManager.loadKDString("工序序列信息不允许为空。", "TechnicsTplValidators_81", "bd-mpdm-opplugin", new Object[0]));
				}
				// 校验工序序列页签的信息
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject entryObj = entryCol.get(j);
					// 序列号不能为空
					if (isNull(entryObj.getString("processseq"))) {
						addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列列表第%1$s行分录的“序列号”不能为空。",
								"TechnicsTplValidators_137", "bd-mpdm-opplugin", new Object[0]), (j + 1)));
					}
					// 序列名称不能为空
					if (isNull(entryObj.getString("processseqname"))) {
						addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("请填写工序序列（%1$s）的“序列名称”。",
								"TechnicsTplValidators_199", "bd-mpdm-opplugin", new Object[0]), entryObj.getString("processseq")));
					}
					// A sequence has at least one operation when some operation row's oprparent
					// equals its processseq exactly. For example, sequence "10" is satisfied by a
					// row with oprparent "10" but not "010".
					String processSeq = entryObj.getString("processseq");
					DynamicObjectCollection subEntryCol = obj.getDynamicObjectCollection("oprentryentity");
					// 序列号下至少一条记录
					boolean isExist = false;
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = subEntryCol.get(k);
						if (processSeq.equals(subEntryObj.getString("oprparent"))) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						// 工序序列（%s）至少录入一条工序。
						addErrorMessage(dataEntities[i], String.format(
								ResManager.loadKDString("工序序列（%s）至少录入一条工序。", "TechnicsTplValidators_200", "bd-mpdm-opplugin", new Object[0]),
								entryObj.getString("processseq")));
					}
				}
			}

			// 工序列表信息校验
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			// Every bill needs at least one operation row, whatever its entity type.
			if (entryCol.size() == 0) {
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("工序列表信息不允许为空。", "TechnicsTplValidators_85", "bd-mpdm-opplugin", new Object[0]));
			}
			// 工序校验
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				// 工序号不能有小数
				if (isPropManftech()) {
					// For example, oprno 10.00 passes because trailing zeros are stripped, while
					// 10.5 fails. Non-numeric text would make hasFraction throw.
					if (hasFraction(entryObj.get("oprno"))) {
						addErrorMessage(dataEntities[i],
								String.format(ResManager.loadKDString("“工序号”请录入正整数。",
										"TechnicsTplValidators_572", "bd-mpdm-opplugin",
										new Object[0])));
					}
				} else {
					if (hasFraction(entryObj.get("oprno"))) {
						addErrorMessage(dataEntities[i], String.format(
								ResManager.loadKDString("工序号不合法（工序序列：%1$s；工序号：%2$s）。",
										"TechnicsTplValidators_272", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprparent"), entryObj.getString("oprno")));
					}
				}

				// 工序序列必填,且必须是工序序列改页签下存在的
				boolean flag = false;
				// For prop_manftech the sequence search always runs, but a miss is never reported.
				// For other types, a blank oprparent gets the "cannot be empty" message and then,
				// because flag stays false, the "sequence does not exist" message too.
				if ("prop_manftech".equalsIgnoreCase(entityName) || !isNull(entryObj.get("oprparent"))) {
					for (int j2 = 0; j2 < obj.getDynamicObjectCollection("proentryentity").size(); j2++) {
						if (entryObj.get("oprparent").equals(((DynamicObject) obj
								.getDynamicObjectCollection("proentryentity").get(j2)).getString("processseq"))) {
							flag = true;
							break;
						}
					}
				} else {
					addErrorMessage(dataEntities[i],
							String.format(ResManager.loadKDString("“工序序列”不能为空（工序号：%1$s）。",
									"TechnicsTplValidators_206", "bd-mpdm-opplugin", new Object[0]),
							entryObj.getString("oprno")));
				}
				// Reports a non-prop_manftech operation whose oprparent names no processseq in
				// proentryentity, for example parent "30" when only sequences "10" and "20" exist.
				if (!flag && !"prop_manftech".equalsIgnoreCase(entityName)) {
					addErrorMessage(dataEntities[i],
							String.format(ResManager.loadKDString("工序序列[%1$s]不存在。", "TechnicsTplValidators_207",
									"bd-mpdm-opplugin", new Object[0]), entryObj.getString("oprparent")));
				}

				// 工序次级下，导入和新增的数据，加工组织都是不能为空的
				if (isPropManftech()) {
					if (isNull(entryObj.getString("oprorg"))) {
						addErrorMessage(dataEntities[i],
								String.format(ResManager.loadKDString("“加工组织”不能为空（工序号：%1$s）。",
										"TechnicsTplValidators_577", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprno")));
					}
					if (isNull(entryObj.getString("oprno"))) {
						addErrorMessage(dataEntities[i], String.format(
								ResManager.loadKDString("请填写工序序列号%1$s的“工序号”。",
										"TechnicsTplValidators_579", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprparent")));
					}

					if (isNull(entryObj.getString("oprstatus"))) {
						// 状态不能为空
						addErrorMessage(dataEntities[i],
								String.format(ResManager.loadKDString("“状态”不能为空（工序号：%1$s）。",
										"TechnicsTplValidators_582", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprno")));
					}
				} else {
					// Long-form wording. A missing oprno is reported with the sequence and the
					// 1-based row index, for example row 3 when j is 2.
					if (isNull(entryObj.getString("oprorg"))) {
						addErrorMessage(dataEntities[i], String.format(
								ResManager.loadKDString("“加工组织”不能为空（工序序列：%1$s；工序号：%2$s）。",
										"TechnicsTplValidators_277", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprparent"), entryObj.getString("oprno")));
					}
					if (isNull(entryObj.getString("oprno"))) {
						addErrorMessage(dataEntities[i],
								String.format(ResManager.loadKDString(
										"工序序列（%1$s）下工序列表第%2$s行分录的“工序号”不能为空。",
										"TechnicsTplValidators_279", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprparent"), (j + 1)));
					}

					if (isNull(entryObj.getString("oprstatus"))) {
						// 状态不能为空
						addErrorMessage(dataEntities[i],
								String.format(ResManager.loadKDString(
										"工序的“状态”不能为空（工序序列：%1$s；工序号：%2$s）。",
										"TechnicsTplValidators_282", "bd-mpdm-opplugin",
										new Object[0]),
								entryObj.getString("oprparent"), entryObj.getString("oprno")));
					}
				}

				// Quantity, time and scheduling checks skip maintenance technics bills. Resource
				// and activity sub-rows below are still checked for them.
				if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
					if (isPropManftech()) {
						// The standard quantity, head quantity, operation quantity and base batch
						// each reject null or zero.
						if (isNull(entryObj.get("oprstandardqty"))
								|| entryObj.getBigDecimal("oprstandardqty").compareTo(BigDecimal.ZERO) == 0) {
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“工序标准数量”不能为0（工序号：%1$s）。",
											"TechnicsTplValidators_583", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("headqty"))
								|| entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
							// 表头数量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“表头数量”不能为0（工序号：%1$s）。",
											"TechnicsTplValidators_589", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("operationqty"))
								|| entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
							// 工序数量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“工序数量”不能为0（工序号：%1$s）。",
											"TechnicsTplValidators_590", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("basebatchqty"))
								|| entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) == 0) {
							// 基本批量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“基本批量”不能为0（工序号：%1$s）。",
											"TechnicsTplValidators_591", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.getString("oprdescription"))) {
							// 工序说明不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("请填写“工序说明”（工序号：%1$s）。",
											"TechnicsTplValidators_328", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.getDynamicObject("oprunit"))) {
							// 工序单位不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("请填写“工序单位”（工序号：%1$s）。",
											"TechnicsTplValidators_584", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("oprplanbegintime"))) {
							// 计划开始时间不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("请填写“计划开始时间”（工序号：%1$s）。",
											"TechnicsTplValidators_585", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("oprplanfinishtime"))) {
							// 计划完成时间不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("请填写“计划完成时间”（工序号：%1$s）。",
											"TechnicsTplValidators_586", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						// The tolerance ratios are required and must be non-negative. Zero is
						// allowed, so 0 passes and -0.1 fails.
						if (isNull(entryObj.get("upperratio"))
								|| entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
							// 汇报上限允差必填控制,须大于等于0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“汇报上限允差”须大于等于0（工序号：%1$s）。",
											"TechnicsTplValidators_587", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));

						}
						if (isNull(entryObj.get("floorratio"))
								|| entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
							// 汇报下限允差必填控制,须大于等于0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("“汇报下限允差”须大于等于0（工序号：%1$s）。",
											"TechnicsTplValidators_588", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}
						if (isNull(entryObj.getDynamicObject("headunit"))) {
							// 表头单位不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString("请填写“表头单位”（工序号：%1$s）。",
											"TechnicsTplValidators_592", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprno")));
						}

						// ----------------时间类校验----------
						// 最早开工时间
						if (entryObj.getDate("oprearliestbegintime") != null
								&& entryObj.getDate("oprlatestbegintime") != null) {
							if (entryObj.getDate("oprearliestbegintime")
									.after(entryObj.getDate("oprlatestbegintime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最早开工时间”须早于等于“最晚开工时间”（工序号：%1$s）。",
												"TechnicsTplValidators_593", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
							}
						}
						// 最早完工时间
						if (entryObj.getDate("oprearliestfinishtime") != null
								&& entryObj.getDate("oprlatestfinishtime") != null) {
							if (entryObj.getDate("oprearliestfinishtime")
									.after(entryObj.getDate("oprlatestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最早完工时间”须早于等于“最晚完工时间”（工序号：%1$s）。",
												"TechnicsTplValidators_594", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
							}
						}
						if (entryObj.getDate("oprearliestbegintime") != null
								&& entryObj.getDate("oprearliestfinishtime") != null) {
							if (entryObj.getDate("oprearliestbegintime")
									.after(entryObj.getDate("oprearliestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最早开工时间”须早于等于“最早完工时间”（工序号：%1$s）。",
												"TechnicsTplValidators_595", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
							}
						}
						if (entryObj.getDate("oprlatestbegintime") != null
								&& entryObj.getDate("oprlatestfinishtime") != null) {
							if (entryObj.getDate("oprlatestbegintime")
									.after(entryObj.getDate("oprlatestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最晚开工时间”须早于等于“最晚完工时间”（工序号：%1$s）。",
												"TechnicsTplValidators_596", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
							}
						}

						// With split scheduling on, an exact zero in the split quantity or minimum
						// work time is refused. With it off, only negative values are. A null
						// value would fail at compareTo, so these fields are expected to be
						// filled.
						if (entryObj.getBoolean("oprissplit")) {
							// 如果启用拆分排程，那么建议拆分数量和最小加工时间不能为0
							BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序启用拆分排程，“工序排程”的“建议拆分数量”须大于0（工序号：%1$s）。",
												"TechnicsTplValidators_597", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oprminworktime");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序启用拆分排程，“工序排程”的“最小加工时间”须大于0（工序号：%1$s）。",
												"TechnicsTplValidators_598", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
						} else {
							// 如果启用拆分排程false,那么值必须大等于0
							BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“工序排程”的“建议拆分数量”须大于等于0（工序号：%1$s）。",
												"TechnicsTplValidators_599", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oprminworktime");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“工序排程”的“最小加工时间”须大于等于0（工序号：%1$s）。",
												"TechnicsTplValidators_600", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
						}
						// The overlap fields follow the same rule: exactly zero is refused when
						// overlap is on, and only negatives when it is off.
						if (entryObj.getBoolean("oprisprocessoverlap")) {
							BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"当前工序为重叠工序，“重叠最小时间”须大于0（工序号：%1$s）。",
												"TechnicsTplValidators_601", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oproverlapqty");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"当前工序为重叠工序，“重叠批量”须大于0（工序号：%1$s）。",
												"TechnicsTplValidators_602", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
						} else {
							BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“重叠最小时间”须大于等于0（工序号：%1$s）。",
												"TechnicsTplValidators_603", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oproverlapqty");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“重叠批量”须大于等于0（工序号：%1$s）。",
												"TechnicsTplValidators_604", "bd-mpdm-opplugin",
												new Object[0]), entryObj.getString("oprno")));
							}
						}
					}
					// 非生产数据模板
					else {
						// 工作中心不能为空
						if (!obj.getDataEntityType().getName().equals("prop_manftech")) {
							if (isNull(entryObj.getDynamicObject("oprworkcenter"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“工作中心”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_278", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						// 工序控制策略不能为空
						if (!"prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
							if (isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“工序控制策略”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_281", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						// The same quantity rules as the short form, with messages that name the
						// sequence and operation number.
						if (isNull(entryObj.get("oprstandardqty"))
								|| entryObj.getBigDecimal("oprstandardqty").compareTo(BigDecimal.ZERO) == 0) {
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“工序标准数量”不能为0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_283", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("headqty"))
								|| entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
							// 表头数量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_289", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("operationqty"))
								|| entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
							// 工序数量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_290", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("basebatchqty"))
								|| entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) == 0) {
							// 基本批量不能为0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“基本批量”不能为0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_291", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}

						// The description message depends on the data entity type name, not on
						// isPropManftech, so its wording can differ from the other messages in
						// this branch.
						if (isNull(entryObj.getString("oprdescription"))) {
							// 工序说明不能为空
							if (!"prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“工序说明”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_280", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							} else {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString("请填写“工序说明”（工序号：%1$s）。",
												"TechnicsTplValidators_328", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
							}
						}
						if (isNull(entryObj.getDynamicObject("oprunit"))) {
							// 工序单位不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“工序单位”不能为空（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_284", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("oprplanbegintime"))) {
							// 计划开始时间不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“计划开始时间”不能为空（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_285", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("oprplanfinishtime"))) {
							// 计划完成时间不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“计划完成时间”不能为空（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_286", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}

						// Ratios must be present and non-negative; for example, 0 is accepted.
						if (isNull(entryObj.get("upperratio"))
								|| entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
							// 汇报上限比例必填控制,须大于等于0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“汇报上限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_287", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.get("floorratio"))
								|| entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
							// 汇报下限比例必填控制,须大于等于0
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“汇报下限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_288", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						if (isNull(entryObj.getDynamicObject("headunit"))) {
							// 表头单位不能为空
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "TechnicsTplValidators_292",
											"bd-mpdm-opplugin", new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						// ----------------时间类校验----------
						// 最早开工时间
						if (entryObj.getDate("oprearliestbegintime") != null
								&& entryObj.getDate("oprlatestbegintime") != null) {
							if (entryObj.getDate("oprearliestbegintime")
									.after(entryObj.getDate("oprlatestbegintime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最早开工时间”须大于等于“最晚开工时间”（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_293", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						// 最早完工时间
						if (entryObj.getDate("oprearliestfinishtime") != null
								&& entryObj.getDate("oprlatestfinishtime") != null) {
							if (entryObj.getDate("oprearliestfinishtime")
									.after(entryObj.getDate("oprlatestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序的“最早完工时间”不能晚于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_294", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						if (entryObj.getDate("oprearliestbegintime") != null
								&& entryObj.getDate("oprearliestfinishtime") != null) {
							if (entryObj.getDate("oprearliestbegintime")
									.after(entryObj.getDate("oprearliestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序的“最早开始时间”不能晚于“最早完工时间”（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_295", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						if (entryObj.getDate("oprlatestbegintime") != null
								&& entryObj.getDate("oprlatestfinishtime") != null) {
							if (entryObj.getDate("oprlatestbegintime")
									.after(entryObj.getDate("oprlatestfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序的“最晚开始时间”不能晚于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_296", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						// The split and overlap rules repeat the short form: exact zero is refused
						// when the feature is on, and only negatives when it is off.
						if (entryObj.getBoolean("oprissplit")) {
							// 如果启用拆分排程，那么建议拆分数量和最小加工时间不能为0
							BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序启用拆分排程，“建议拆分数量”须大于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_297", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oprminworktime");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序启用拆分排程，“最小加工时间”须大于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_298", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						} else {
							// 如果启用拆分排程false,那么值必须大等于0
							BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“建议拆分数量”须大于等于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_299", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oprminworktime");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“最小加工时间”须大于等于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_300", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
						if (entryObj.getBoolean("oprisprocessoverlap")) {
							// 如果是重叠工序
							BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"重叠工序，“重叠最小时间”须大于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_301", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oproverlapqty");
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"重叠工序，“重叠批量”须大于0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_302", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						} else {
							BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“重叠最小时间”不能为0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_303", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
							qty = entryObj.getBigDecimal("oproverlapqty");
							if (qty.compareTo(BigDecimal.ZERO) < 0) {
								addErrorMessage(dataEntities[i],
										String.format(ResManager.loadKDString(
												"“重叠批量”不能为0（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_304", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
							}
						}
					}
				}
				// Every resource sub-row needs a schedule resource. The short form numbers the
				// sub-row from 1, for example 2 for index k = 1.
				DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("ressubentryentity");
				if (isPropManftech()) {
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = subEntryCol.get(k);
						// 资源编码不能为空
						if (isNull(subEntryObj.getDynamicObject("schresource"))) {
							addErrorMessage(dataEntities[i], String.format(
									ResManager.loadKDString("请填写“工序排程设置”第%1$s 行的“资源编码”（工序号：%2$s）。",
											"TechnicsTplValidators_605", "bd-mpdm-opplugin",
											new Object[0]),
									(k + 1), entryObj.getString("oprno")));
						}
					}
				} else {
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = subEntryCol.get(k);

						// 资源编码不能为空
						if (isNull(subEntryObj.getDynamicObject("schresource"))) {
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"工序排程分录中，“资源编码”不能为空（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_305", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
					}
				}

				// 活动分录校验
				if (!isNull(obj.getDynamicObject("transactiontype"))) {
					subEntryCol = entryObj.getDynamicObjectCollection("actsubentryentity");

					if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech") && (!"prop_manftech"
							.equalsIgnoreCase(obj.getDataEntityType().getName()) || entryObj.getBoolean("isstage"))
							&& subEntryCol.size() == 0) {
						if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
							addErrorMessage(dataEntities[i],
									String.format(
											ResManager.loadKDString("请至少录入一条工序活动（工序号：%1$s）。",
													"TechnicsTplValidators_326", "bd-mpdm-opplugin",
													new Object[0]),
											entryObj.getString("oprno")));
						} else {
							addErrorMessage(dataEntities[i],
									String.format(
											ResManager.loadKDString(
													"工序至少录入一条工序活动（工序序列：%1$s；工序号：%2$s）。",
													"TechnicsTplValidators_306", "bd-mpdm-opplugin",
													new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
					}
				}
				// Non-stage rows on prop_manftech bills end here with continue, skipping the
				// activity sub-row checks that follow.
				if ("prop_manftech".equalsIgnoreCase(obj.getDataEntityType().getName())) {
					if (!entryObj.getBoolean("isstage")) {
						continue;
					}
					// 工序录入 是否是工序阶段 操作 下面的工序控制策略是否不能为空
					if (entryObj.getDynamicObject("oprctrlstrategy") == null) {
						addErrorMessage(dataEntities[i],
								String.format(
										ResManager.loadKDString("“工序控制策略”不能为空（工序号：%1$s）。",
												"TechnicsTplValidators_320", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprno")));
					}

				}
				// 生产数据工序活动分录控制字段和非生产数据分别控制
				if (isPropManftech()) {
					// Per activity sub-row, maintenance bills skip the stage and formula checks.
					// The actqty and planned-time checks still apply to every entity type.
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = subEntryCol.get(k);
						if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
							if (isNull(subEntryObj.getString("processstage"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString("请填写“计划活动信息”第%1$s行的“工序阶段”（工序号：%2$s）。",
												"TechnicsTplValidators_607", "bd-mpdm-opplugin",
												new Object[0]),
										(k + 1), entryObj.getString("oprno")));
							}

							if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString("请填写“计划活动信息”第%1$s行的“标准公式”（工序号：%2$s）。",
												"TechnicsTplValidators_608", "bd-mpdm-opplugin",
												new Object[0]),
										(k + 1), entryObj.getString("oprno")));
							}
							if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString("请填写“计划活动信息”第%1$s行的“标准公式”（工序号：%2$s）。",
												"TechnicsTplValidators_608", "bd-mpdm-opplugin",
												new Object[0]),
										(k + 1), entryObj.getString("oprno")));
							}
						}
						// A negative base quantity is refused and zero is allowed.
						if (subEntryObj.getBigDecimal("actqty").compareTo(BigDecimal.ZERO) < 0) {
							addErrorMessage(dataEntities[i],
									String.format(
											ResManager.loadKDString("“计划活动信息”的“基本数量”须大于等于0（工序号：%1$s）。",
													"TechnicsTplValidators_609", "bd-mpdm-opplugin",
													new Object[0]),
											entryObj.getString("oprno")));
						}
						// 计划开始时间<=计划完工时间
						if (subEntryObj.getDate("actplanbegintime") != null
								&& subEntryObj.getDate("actplanfinishtime") != null) {
							if (subEntryObj.getDate("actplanbegintime")
									.after(subEntryObj.getDate("actplanfinishtime"))) {
								addErrorMessage(dataEntities[i],
										String.format(
												ResManager.loadKDString(
														"工序活动分录第%1$s行“计划开始时间”须早于等于“计划完成时间”（工序号：%2$s）。",
														"TechnicsTplValidators_611", "bd-mpdm-opplugin",
														new Object[0]),
												(k + 1), entryObj.getString("oprno")));
							}

						}

					}
				} else {
					// The long-form messages put the 1-based sub-row index third, after the
					// sequence and operation number.
					for (int k = 0; k < subEntryCol.size(); k++) {
						DynamicObject subEntryObj = subEntryCol.get(k);
						if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
							if (isNull(subEntryObj.getString("processstage"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString(
												"工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_307", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno"), (k + 1)));
							}

							if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString(
												"工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_308", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno"), (k + 1)));
							}
							if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString(
												"工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_308", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno"), (k + 1)));
							}
						}
						if (subEntryObj.getBigDecimal("actqty").compareTo(BigDecimal.ZERO) < 0) {
							addErrorMessage(dataEntities[i],
									String.format(ResManager.loadKDString(
											"“基本数量”须大于等于0（工序序列：%1$s；工序号：%2$s）。",
											"TechnicsTplValidators_309", "bd-mpdm-opplugin",
											new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						// 计划开始时间<=计划完工时间
						if (subEntryObj.getDate("actplanbegintime") != null
								&& subEntryObj.getDate("actplanfinishtime") != null) {
							if (subEntryObj.getDate("actplanbegintime")
									.after(subEntryObj.getDate("actplanfinishtime"))) {
								addErrorMessage(dataEntities[i], String.format(
										ResManager.loadKDString(
												"工序活动分录第%3$s行“计划开始时间”不能晚于“计划完成时间”（工序序列：%1$s；工序号：%2$s）。",
												"TechnicsTplValidators_311", "bd-mpdm-opplugin",
												new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno"), (k + 1)));
							}

						}

					}
				}
			}
		}
	}

	/**
	 * True when another stored bill of the same entity type points to the same upstream order row.
	 * The id filter excludes this bill, so re-saving a bill does not collide with itself.
	 */
	private boolean isExistsManuftech(DynamicObject obj) {
		boolean isExists = false;
		if (ORM.create().exists(obj.getDataEntityType().getName(),
				new QFilter[] { new QFilter("mftentryseq", "=", obj.getDynamicObject("mftentryseq").getPkValue()),
						new QFilter("id", "!=", obj.getPkValue()) })) {
			isExists = true;
		}
		return isExists;
	}

	/**
	 * 是否为生产数据模板实体
	 */
	private boolean isPropManftech() {
		// Decides message wording and short-form rules by the operation's entity key. Several
		// checks instead compare the data entity type name, and the two can differ.
		return "prop_manftech".equalsIgnoreCase(getEntityKey());
	}

	/**
	 * 判断数值是否含有小数部分
	 */
	private boolean hasFraction(Object value) {
		// Trailing zeros are stripped before the scale is read. For example, "10.00" becomes 1E+1
		// with scale -1, so it has no fraction, while "10.50" becomes 10.5 with scale 1, so it has
		// one. Null or blank values return false.
		return !isNull(value) && new BigDecimal(value.toString().trim()).stripTrailingZeros().scale() > 0;
	}

	/**
	 * 判断值是否为空，如果是文本就判断是否为空格和null值
	 **/
	private boolean isNull(Object obj) {

		// Strings count as null when empty or only whitespace. Any other type counts only when it
		// is null, so a BigDecimal zero is not null here.
		if (obj instanceof String) {
			return obj == null || obj.toString().trim().length() == 0;
		} else {
			return obj == null;
		}
	}

	/**
	 * 查询关联的生产订单的业务状态，调用失败时返回空列表
	 */
	public static List<String> mftOrderBizStatus(DynamicObject dynamicObject, String entityName) {
		// Calls mftOrderBizstatus on the pom order service with the bill and its entity type name.
		// Any Throwable is caught, and the empty list created first is returned, so a failing
		// service yields no messages.
		List<String> operate = new ArrayList<>();
		try {
			operate = (List<String>) DispatchServiceHelper.invokeBizService("mmc", "pom", "IPomMftOrderService",
					"mftOrderBizstatus", new Object[] { dynamicObject, entityName });
		} catch (Throwable t) {
		}
		return operate;
	}

	/**
	 * 取前台传递的订单类型，否则根据当前的工艺模板实体来判断
	 */
	protected String getOrderBillType() {
		// The orderBillType option takes precedence over the entity key. Without it,
		// om_mfttechnics maps to om_mftorder, prop_manftech to prop_mftorder, and every other key,
		// including sfc_mromanuftech, falls back to pom_mftorder. The match is case-sensitive,
		// unlike the equalsIgnoreCase tests elsewhere.
		String orderBillType = "pom_mftorder";
		if (getOption().containsVariable("orderBillType")) {
			orderBillType = getOption().getVariableValue("orderBillType");
		} else {
			String entityKey = getEntityKey();
			if ("om_mfttechnics".equals(entityKey)) {
				orderBillType = "om_mftorder";
			} else if ("prop_manftech".equals(entityKey)) {
				orderBillType = "prop_mftorder";
			}
		}
		return orderBillType;
	}

	/**
	 * 取前台传递过来的生产工单名称
	 */
	protected String getOrderBillName() {
		// Defaults to the localized "生产工单" label. An orderBillName option overrides it, and that
		// text is inserted verbatim into the error messages above.
		String orderBillName = ResManager.loadKDString("生产工单", "TechnicsTplValidators_151", "bd-mpdm-opplugin",
				new Object[0]);
		if (getOption().containsVariable("orderBillName")) {
			orderBillName = getOption().getVariableValue("orderBillName");
		}
		return orderBillName;
	}
}
