/*
 * Checks that activity rows carry an integrated resource when their work center or production line
 * has the resource-required flag set and the row's quantity is positive (or, for adjustments,
 * nonzero). preparePropertys and validate both switch on the bill's entity name, so the fields
 * registered for one bill type must match those read by its check. Each supported type maps to one
 * of four check methods. These methods walk parent rows, skip any whose work center or line is
 * empty or has ismustres unset, and add one error per offending activity row. Unlisted entity
 * names register nothing and are not checked.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 明细数据验证器
 */
public class ActDataValidator extends AbstractValidator {

    /**
     * 注册校验器需要的字段到dataEntities
     */
    @Override
    public Set<String> preparePropertys() {
        // Each branch registers three field paths: the resource-required flag reached through a
        // work center or production line, the activity resource, and the quantity compared with
        // zero.
        Set<String> selectors = new HashSet<>(8);
        // The entity name decides which set is registered; an unlisted name matches no case and
        // returns an empty set.
        String entityName = getValidateContext().getBillEntityType().getName();
        switch (entityName) {
            //工序汇报
            case "prop_processreportbill": {
                //工序汇报头-列表行类型-父单据体-生产线-是否资源必录
                selectors.add("sumentry.productline.ismustres");
                //工序汇报头-汇报信息-子单据体-综合资源
                selectors.add("repsubentryentity.represources");
                //工序汇报头-汇报信息-子单据体-显示实际总量
                selectors.add("repsubentryentity.repactualqty");
                break;
            }
            //工单完工确认
            case "prop_mftorderreport": {
                //任务汇报-列表行类型-父单体-生产线-是否资源必录
                selectors.add("sumentry.productline.ismustres");
                //任务汇报-活动页签-综合-子单据体-综合资源
                selectors.add("subentryentity.represources");
                //任务汇报-活动页签-综合-子单据体-显示实际总量
                selectors.add("subentryentity.repactualqty");
                break;
            }
            //工序汇报
            case "sfc_processreportbill": {
                //汇报信息-列表行类型-父单体-工作中心-是否资源必录
                selectors.add("sumentry.workcenter.ismustres");
                //汇报信息-综合执行-综合子单据体-综合资源
                selectors.add("repsubentryentity.represources");
                //汇报信息-综合执行-综合子单据体-显示实际总量
                selectors.add("repsubentryentity.repactualqty");
                break;
            }
            //工序汇报调整
            case "sfc_reportresource_adjust": {
                //汇报信息-列表行类型-父单体-工作中心-是否资源必录
                selectors.add("sumentry.workcenter.ismustres");
                //汇报信息-接口执行-子单据体-综合资源
                selectors.add("repsubentryentity.represources");
                //汇报信息-接口执行-子单据体-调整实际总量
                selectors.add("repsubentryentity.adjustactualqty");
                // Registers adjustactualqty instead of repactualqty, matching the qtyKey passed to
                // checkAdjustReportBillActResource.
                break;
            }
            //工序计划生成
            case "prop_manftech": {
                //工序计划表体-计划生产线-是否资源必录
                selectors.add("productline.ismustres");
                //计划活动页签-子单据体-综合资源
                selectors.add("actsubentryentity.actresources");
                //计划活动页签-子单据体-计划总量
                selectors.add("actsubentryentity.actplantotalqty");
                break;
            }
            //工序计划生成、返工工序计划生成
            case "sfc_manftech":
            // sfc_manftech and sfc_xmanftech share one field set here and one check in validate;
            // the flag is read from each operation row's work center.
            case "sfc_xmanftech": {
                //工序计划表体-工序明细-工作中心-是否资源必录
                selectors.add("oprentryentity.oprworkcenter.ismustres");
                //计划活动页签-子单据体-综合资源
                selectors.add("actsubentryentity.actresources");
                //计划活动页签-子单据体-计划总量
                selectors.add("actsubentryentity.actplantotalqty");
                break;
            }
        }
        return selectors;
    }

    /**
     * 校验明细分录行必须有综合资源
     */
    @Override
    public void validate() {
        // Every entity in the batch is checked, and each error is recorded against the entity it
        // came from.
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String entityName = dataEntity.getDataEntityType().getName();
            // The entity name picks the check. Report bills and resource adjustments walk sumentry
            // rows, prop_manftech tests one header production line, and sfc_manftech and
            // sfc_xmanftech test each operation row's work center.
            switch (entityName) {
                //工序汇报
                case "prop_processreportbill": {
                    //工序汇报的活动页签的综合资源必录校验
                    checkReportBillActResource("productline", extendedDataEntity, "repsubentryentity",
                            ResManager.loadKDString("汇报信息第%1$s行生产线开启了资源必录校验，活动页签第%2$s行的实际总量大于0，综合资源不能为空。",
                                    "ActDataValidator_0", "bd-mpdm-opplugin", new Object[]{}));
                    break;
                }
                //工单完工确认
                case "prop_mftorderreport": {
                    //任务汇报的综合页签的综合资源必录校验
                    checkReportBillActResource("productline", extendedDataEntity, "subentryentity",
                            ResManager.loadKDString("汇报信息第%1$s行生产线开启了资源必录校验，活动页签第%2$s行的实际总量大于0，综合资源不能为空。",
                                    "ActDataValidator_0", "bd-mpdm-opplugin", new Object[]{}));
                    break;
                }
                //工序汇报
                case "sfc_processreportbill": {
                    //工序汇报的综合页签的综合资源必录校验
                    checkReportBillActResource("workcenter", extendedDataEntity, "repsubentryentity",
                            ResManager.loadKDString("汇报信息第%1$s行工作中心开启了资源必录校验，活动页签第%2$s行的实际总量大于0，综合资源不能为空。",
                                    "ActDataValidator_1", "bd-mpdm-opplugin", new Object[]{}));
                    break;
                }
                //工序汇报调整
                case "sfc_reportresource_adjust": {
                    //工序汇报调整的接口执行页签的综合资源必录校验
                    checkAdjustReportBillActResource("workcenter", extendedDataEntity, "repsubentryentity", "adjustactualqty",
                            ResManager.loadKDString("工序页签第%1$s行工作中心开启了资源必录校验，活动页签第%2$s行的调整实际总量不等于0，综合资源不能为空。",
                                    "ActDataValidator_2", "bd-mpdm-opplugin", new Object[]{}));
                    break;
                }
                //工序计划生成
                case "prop_manftech": {
                    //计划活动页签的综合资源必录校验
                    checkPropManuTechBillActResource(extendedDataEntity);
                    break;
                }
                //工序计划生成、返工工序计划生成
                case "sfc_manftech":
                case "sfc_xmanftech": {
                    //计划活动页签的综合资源必录校验
                    checkManuTechBillActResource("oprworkcenter", extendedDataEntity);
                    break;
                }
                // Unlisted entity types pass without any check.
                default:
                    break;
            }
        }

    }

    /**
     * 校验工序汇报的活动页签的综合资源必录
     */
    private void checkReportBillActResource(String workCenterKey, ExtendedDataEntity extendedDataEntity, String actEntityName, String msg) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection sumentry = dataEntity.getDynamicObjectCollection("sumentry");
        // Counters are incremented before any skip, so reported numbers are 1-based positions in
        // the full collection, not among checked rows. For example, an error in the second
        // activity of the third sum row formats msg with 3 and 2.
        int sumIndex = 0;
        for (DynamicObject sum : sumentry) {
            sumIndex++;
            // workCenterKey is "productline" or "workcenter" depending on the bill type; either
            // way it names a field on each sum row.
            DynamicObject workcenter = sum.getDynamicObject(workCenterKey);
            //生产线或工作中心为空
            if (workcenter == null) {
                continue;
            }
            //无须校验
            if (!workcenter.getBoolean("ismustres")) {
                continue;
            }
            // Activity rows sit under each sum row in the collection named by actEntityName.
            DynamicObjectCollection acts = sum.getDynamicObjectCollection(actEntityName);
            int actIndex = 0;
            for (DynamicObject act : acts) {
                actIndex++;
                DynamicObject represources = act.getDynamicObject("represources");
                BigDecimal repactualqty = act.getBigDecimal("repactualqty");
                // An activity fails only when it has no resource and a positive actual quantity;
                // zero or negative quantities pass without a resource.
                if (represources == null && repactualqty.compareTo(BigDecimal.ZERO) > 0) {
                    //生产线第%1$s行已设置资源必录，活动页签第%2$s行的实际总量大于0，综合资源不能为空
                    addErrorMessage(extendedDataEntity, String.format(msg, sumIndex, actIndex));
                }
            }
        }
    }

    /**
     * 校验工序汇报调整的接口执行页签的综合资源必录
     */
    private void checkAdjustReportBillActResource(String workCenterKey, ExtendedDataEntity extendedDataEntity, String actEntityName, String qtyKey, String msg) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection sumentry = dataEntity.getDynamicObjectCollection("sumentry");
        int sumIndex = 0;
        for (DynamicObject sum : sumentry) {
            sumIndex++;
            DynamicObject workcenter = sum.getDynamicObject(workCenterKey);
            //工作中心为空
            if (workcenter == null) {
                continue;
            }
            //无须校验
            if (!workcenter.getBoolean("ismustres")) {
                continue;
            }
            DynamicObjectCollection acts = sum.getDynamicObjectCollection(actEntityName);
            int actIndex = 0;
            for (DynamicObject act : acts) {
                actIndex++;
                DynamicObject represources = act.getDynamicObject("represources");
                // The quantity field comes from qtyKey (adjustactualqty for
                // sfc_reportresource_adjust), while the resource is still read from represources.
                BigDecimal repactualqty = act.getBigDecimal(qtyKey);
                // Unlike the report check, any nonzero adjusted quantity needs a resource, so a
                // negative adjustment without one is rejected too.
                if (represources == null && repactualqty.compareTo(BigDecimal.ZERO) != 0) {
                    //工序页签第%1$s行已设置资源必录，活动页签第%2$s行的调整实际总量不等于0，综合资源不能为空
                    addErrorMessage(extendedDataEntity, String.format(msg, sumIndex, actIndex));
                }
            }
        }
    }


    /**
     * 校验计划活动页签的综合资源必录
     */
    private void checkPropManuTechBillActResource(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // The production line is read from the bill header, so one flag governs every operation
        // row; an empty or unflagged line ends the check for the whole bill.
        DynamicObject workCenter = dataEntity.getDynamicObject("productline");
        if (workCenter == null) {
            return;
        }
        if (!workCenter.getBoolean("ismustres")) {
            return;
        }
        DynamicObjectCollection oprs = dataEntity.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : oprs) {
            // Errors name the operation by its oprno rather than its row position; activity rows
            // are numbered from 1 within each operation.
            String oprno = opr.getString("oprno");
            DynamicObjectCollection acts = opr.getDynamicObjectCollection("actsubentryentity");
            int actIndex = 0;
            for (DynamicObject act : acts) {
                actIndex++;
                DynamicObject represources = act.getDynamicObject("actresources");
                BigDecimal repactualqty = act.getBigDecimal("actplantotalqty");
                // A missing resource fails only when the planned total quantity is positive; zero
                // or negative totals pass.
                if (represources == null && repactualqty.compareTo(BigDecimal.ZERO) > 0) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("生产线开启了资源必录校验，工序号%1$s的计划活动信息第%2$s行的计划总量大于0，综合资源不能为空。",
                            "ActDataValidator_3", "bd-mpdm-opplugin", new Object[]{}), oprno, actIndex));
                }
            }
        }
    }

    /**
     * 校验计划活动页签的综合资源必录
     */
    private void checkManuTechBillActResource(String workCenterKey, ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection oprs = dataEntity.getDynamicObjectCollection("oprentryentity");
        // Each operation row is gated by its own work center, so rows with an empty or unflagged
        // center are skipped while the others are still checked.
        for (DynamicObject opr : oprs) {
            // oprparent and oprno identify the row in the message as its sequence and operation
            // number.
            String parent = opr.getString("oprparent");
            String oprno = opr.getString("oprno");
            DynamicObject workcenter = opr.getDynamicObject(workCenterKey);
            if (workcenter == null) {
                continue;
            }
            //无须校验
            if (!workcenter.getBoolean("ismustres")) {
                continue;
            }
            DynamicObjectCollection acts = opr.getDynamicObjectCollection("actsubentryentity");
            int actIndex = 0;
            for (DynamicObject act : acts) {
                actIndex++;
                DynamicObject represources = act.getDynamicObject("actresources");
                BigDecimal repactualqty = act.getBigDecimal("actplantotalqty");
                // Same rule as the header-level plan check: a missing resource fails only when the
                // planned total quantity is positive.
                if (represources == null && repactualqty.compareTo(BigDecimal.ZERO) > 0) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("工作中心开启了资源必录校验，序列%1$s工序号%2$s的计划活动信息第%3$s行的计划总量大于0，综合资源不能为空。",
                            "ActDataValidator_4", "bd-mpdm-opplugin", new Object[]{}), parent, oprno, actIndex));
                }
            }
        }
    }
}
