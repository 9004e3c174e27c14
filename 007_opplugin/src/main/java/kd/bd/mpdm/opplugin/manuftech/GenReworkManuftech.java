/*
 * Generates a rework operation plan (sfc_manftech) from a production order entry, but only when
 * the operated entity is in "new" process mode. After the operation's transaction ends, it pushes
 * the order entry named by the orderid and orderentryid option variables through a conversion rule
 * and numbers the resulting bill. It then overwrites that bill's operation and activity rows with
 * those on the operated entity, widens the process plan times to cover every operation, and saves
 * the bill. A failed push or save marks the shared operationResult as failed and throws; on
 * success the new bill number is published in the result's custom data.
 */
package kd.bd.mpdm.opplugin.manuftech;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Both endOperationTransaction and the push helper use the inherited operationResult field,
 * setting it to failed before they throw.
 */
public class GenReworkManuftech extends AbstractOperationServicePlugIn {
    /**
     * Registers no extra fields for the operation to load.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only the first data entity is read, both for the process mode here and later as the
        // source of operation rows; other entities in the batch are not used.
        DynamicObject[] dataEntities = e.getDataEntities();
        String processModel = dataEntities[0].getString("head_processmode");
        // Any mode other than "new", including a null value, skips generation entirely and leaves
        // operationResult untouched.
        if(!"new".equals(processModel)){
            return;
        }

        // A null result means the push produced no target bill, so nothing is saved and no bill
        // number is published.
        DynamicObject manftechDyn = genReworkManftechDynamicObject();
        if(manftechDyn == null){
            return;
        }

        // Copies the operated entity's operation and activity values onto the pushed bill before
        // saving, so the saved plan holds them rather than the rule's mapped values.
        updateManftechDyn(manftechDyn, e);

        // Error details from the save result are gathered by OrderOpUtils.getErrDetail into the
        // message below.
        OperationResult saveResult = SaveServiceHelper.saveOperate("sfc_manftech", new DynamicObject[]{manftechDyn}, OperateOption.create());
        if (!saveResult.isSuccess()) {
            operationResult.setSuccess(false);
            throw new KDBizException(String.format(ResManager.loadKDString("保存返工工序计划失败，失败原因：%1$s", "GenReworkManuftech_0", "bd-mpdm-opplugin",
                    new Object[0]),
                    OrderOpUtils.getErrDetail(saveResult)));
        }
        // Publishes the assigned bill number in the operation result's custom data under
        // "manfbillno".
        operationResult.getCustomData().put("manfbillno",manftechDyn.getString("billno"));
    }

    private void updateManftechDyn(DynamicObject manftechDyn, EndOperationTransactionArgs e) {
        DynamicObject viewDyn = e.getDataEntities()[0];
        DynamicObjectCollection viewoprentryentity = viewDyn.getDynamicObjectCollection("oprentryentity");
        DynamicObjectCollection oprentryentity = manftechDyn.getDynamicObjectCollection("oprentryentity");

        // Rows are paired by position, so the i-th generated operation row takes its values from
        // the i-th view row. Both collections must be in the same order, and the view must have at
        // least as many rows.
        int i = 0;
        for (DynamicObject oprentry : oprentryentity){
            DynamicObject viewoprentry = viewoprentryentity.get(i++);
            updateOprentryEntity(oprentry,viewoprentry);
        }

        // Runs after the row loop and reads the view rows rather than the generated ones, though
        // both now hold the same plan times.
        updateProentryPlanTime(manftechDyn, viewoprentryentity);
    }

    /**
     * Overwrites the generated row's organization, work center, operation, quantities, plan times
     * and flags with the view row's values, then appends the view's activity rows.
     */
    private void updateOprentryEntity(DynamicObject oprentry, DynamicObject viewoprentry){
        oprentry.set("oprorg",viewoprentry.get("oprorg"));
        oprentry.set("oprworkcenter",viewoprentry.get("oprworkcenter"));
        oprentry.set("oprworkshop",viewoprentry.get("oprworkshop"));
        oprentry.set("oproperation",viewoprentry.get("oproperation"));
        oprentry.set("oprdescription",viewoprentry.get("oprdescription"));
        oprentry.set("oprctrlstrategy",viewoprentry.get("oprctrlstrategy"));
        oprentry.set("machiningtype",viewoprentry.get("machiningtype"));
        oprentry.set("workstation",viewoprentry.get("workstation"));
        oprentry.set("inspectiontype",viewoprentry.get("inspectiontype"));
        oprentry.set("oprplanbegintime",viewoprentry.get("oprplanbegintime"));
        oprentry.set("oprplanfinishtime",viewoprentry.get("oprplanfinishtime"));
        oprentry.set("collaborative",viewoprentry.get("collaborative"));
        oprentry.set("ismilestoneprocess",viewoprentry.get("ismilestoneprocess"));
        oprentry.set("ecostcenter",viewoprentry.get("ecostcenter"));
        oprentry.set("headqty",viewoprentry.get("headqty"));
        oprentry.set("operationqty",viewoprentry.get("operationqty"));
        oprentry.set("headunit",viewoprentry.get("headunit"));
        oprentry.set("oprunit",viewoprentry.get("oprunit"));
        oprentry.set("beginworkbf",viewoprentry.get("beginworkbf"));
        oprentry.set("firstinspection",viewoprentry.get("firstinspection"));
        oprentry.set("firstinspectioncontrol",viewoprentry.get("firstinspectioncontrol"));
        oprentry.set("oprstandardqty",viewoprentry.get("oprstandardqty"));
        oprentry.set("oprqty",viewoprentry.get("oprqty"));
        // Upper and floor quantities are both set from oprqty, so the allowed range collapses to
        // the planned quantity; an oprqty of 50 gives an upper of 50 and a floor of 50.
        oprentry.set("upperqty",viewoprentry.get("oprqty"));
        oprentry.set("floorqty",viewoprentry.get("oprqty"));
        //已经生成的工序计划，需要设定 返工工序的标记，是否是返工
        oprentry.set("reworkprocess","1");
        oprentry.set("parentoprid",viewoprentry.get("parentoprid"));
        //用于冗余保存工序计划关联的成本核算ID
        oprentry.set("accountmanfetchid",viewoprentry.get("accountmanfetchid"));

        DynamicObjectCollection viewactentryentity = viewoprentry.getDynamicObjectCollection("actentryentity");
        setActentryEntity(oprentry, viewactentryentity);

    }

    /**
     * Appends one activity row per view activity row; any rows the push already placed in
     * actsubentryentity are kept, not replaced.
     */
    private void setActentryEntity(DynamicObject oprentry, DynamicObjectCollection viewactentryentity) {
        for (DynamicObject viewactentry : viewactentryentity){
            DynamicObject actentryentity = oprentry.getDynamicObjectCollection("actsubentryentity").addNew();
            actentryentity.set("processstage",viewactentry.get("processstage"));
            actentryentity.set("actactivity",viewactentry.get("actactivity"));
            actentryentity.set("actresources",viewactentry.get("actresources"));
            actentryentity.set("actunit",viewactentry.get("actunit"));
            actentryentity.set("actqty",viewactentry.get("actqty"));
            actentryentity.set("actstandardformula",viewactentry.get("actstandardformula"));
            actentryentity.set("actminformula",viewactentry.get("actminformula"));
            actentryentity.set("actstandardformula1",viewactentry.get("actstandardformula1"));
            actentryentity.set("actminformula1",viewactentry.get("actminformula1"));
            actentryentity.set("actplanbegintime",viewactentry.get("actplanbegintime"));
            actentryentity.set("actplanfinishtime",viewactentry.get("actplanfinishtime"));
            // The formula runs only after every field of the row is set, so it sees the copied
            // resources, quantity and formulas.
            ManuftechCreateBillUtil.runFormula(actentryentity,"sfc_manftech");
        }
    }

    /**
     * Widens the header plan window so every operation fits inside it. The start becomes the
     * earliest of the header start and all operation begin times, and the finish the latest of the
     * header finish and all operation finish times. Null times are skipped, and a null header
     * value is replaced by the first non-null operation time. For example, a header start of day 5
     * with operations beginning on days 7 and 3 yields day 3.
     */
    private void updateProentryPlanTime(DynamicObject manftechDyn, DynamicObjectCollection viewoprentryentity) {
        Date planStartTime = manftechDyn.getDate("planstarttime");
        Date planFinishTime = manftechDyn.getDate("planfinishtime");

        for (DynamicObject viewoprentry : viewoprentryentity){
            Date oprBeginTime = viewoprentry.getDate("oprplanbegintime");
            Date oprFinishTime = viewoprentry.getDate("oprplanfinishtime");
            if(oprBeginTime != null && (planStartTime == null || oprBeginTime.before(planStartTime))){
                planStartTime = oprBeginTime;
            }
            if(oprFinishTime != null && (planFinishTime == null || oprFinishTime.after(planFinishTime))) {
                planFinishTime = oprFinishTime;
            }
        }

        // Every process row gets the same widened window.
        for (DynamicObject proentry : manftechDyn.getDynamicObjectCollection("proentryentity")){
            proentry.set("processplanbegintime",planStartTime);
            proentry.set("processplanendtime",planFinishTime);
        }
    }

    private DynamicObject genReworkManftechDynamicObject() {
        // The rule id selects the order-to-operation-plan conversion. setHasRight(true) marks the
        // push as already authorized, and a conversion report is built so that per-bill failure
        // messages are available below.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mftorder");//源单标识
        pushArgs.setTargetEntityNumber("sfc_manftech");//目标单标识
        pushArgs.setHasRight(true);
        pushArgs.setAppId("sfc");
        pushArgs.setRuleId("2097062498334221312");//生产订单转工序计划规则
        pushArgs.setBuildConvReport(true);

        OperateOption option = this.getOption();
        // Both ids come from operation option variables; a missing or non-numeric value makes
        // Long.parseLong throw before any push happens.
        Long orderId = Long.parseLong(option.getVariableValue("orderid"));
        Long orderEntryId = Long.parseLong(option.getVariableValue("orderentryid"));

        List<ListSelectedRow> selectedRows = new ArrayList(1);
        // A single selected row names the order by primary key and the production entry by its
        // treeentryentity key, so exactly one order entry is converted.
        ListSelectedRow srcBill = new ListSelectedRow(orderId);
        srcBill.setEntryEntityKey("treeentryentity");
        srcBill.setEntryPrimaryKeyValue(orderEntryId);
        selectedRows.add(srcBill);

        pushArgs.setSelectedRows(selectedRows);
        // All option variables are passed on as custom parameters, so the conversion receives the
        // same variables this operation was called with.
        pushArgs.setCustomParams(option.getVariables());

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if(!pushResult.isSuccess()){
            StringBuilder errMessage = new StringBuilder();
            // Failure messages of failed source bills are joined without separators; if none
            // exist, the overall push message is used instead.
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                }
            }

            if(errMessage.length()<1){
                errMessage.append(pushResult.getMessage());
            }
            operationResult.setSuccess(false);
            throw new KDBizException(String.format(ResManager.loadKDString("生产工单生成返工工序计划失败，失败原因：%1$s。", "GenReworkManuftech_1", "bd-mpdm-opplugin", new Object[0]), errMessage));
        }

        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_manftech");
        // Target bills are loaded from the push result using the sfc_manftech metadata; at this
        // point they exist only in memory.
        List<DynamicObject> targetBillObjs = (List) pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);

        // The code rule generates numbers in list order and one is assigned to each bill, so the
        // rule must return at least as many numbers as there are bills.
        List<String> numbers = CodeRuleServiceHelper.getNumbers("sfc_manftech", targetBillObjs);
        int i = 0;
        for (DynamicObject targetBillObj : targetBillObjs) {
            targetBillObj.set("billno", numbers.get(i));
            i += 1;
        }
        // Only the first generated bill is returned for saving; an empty list yields null.
        if (targetBillObjs!= null && targetBillObjs.size()>0) {
            return targetBillObjs.get(0);
        }
        return null;
    }
}
