/*
 * String constants naming distributed-transaction scenes, the branch step codes within them, and
 * fully qualified implementation class names for those steps. They are grouped by scene: each
 * scene code is followed by its step codes and the matching implementation class strings. The
 * values match the scenesCode, branchScenesCode and service-name kinds of argument that
 * KDTXUtils.executeEC takes.
 */
package kd.bd.mpdm.common.dtx;

/**
 * 定义一些常量
 */
public class SceneCode {
    public static final String ORDER_REPORT = "pom_mftorderreport" ;//生产订单提交的分布式事务场景
    /**
     * Has the same string as SFC_REPORT_UPDATE_ORDER, so the two steps can be told apart only
     * together with their scene code.
     */
    public static final String ORDER_REPORT_UPDATE_ORDER = "audit_updateOrder_beginbookdate";//生产订单提交场景---更新生产订单开工预约计划时间步骤
    public static final String ORDER_REPORT_UPDATE_STOCK  = "audit_updateStock_qty";//生产订单提交场景---更新物料库存可用量步骤

    /**
     * Class names are plain strings. Renaming or moving an implementation class is not caught at
     * compile time and must be mirrored here.
     */
    public static final String ORDER_REPORT_UPDATE_ORDER_IMPL  = "kd.mmc.pom.mservice.dtx.UpdateOrderBookDateServiceImpl";//生产订单--更新生产订单开工预约计划时间实现
    public static final String ORDER_REPORT_UPDATE_STOCK_IMPL  = "kd.mmc.pom.mservice.dtx.BatchCulUseQtyImpl";//生产订单--更新物料库存可用量实现

    public static final String SFC_REPORT = "sfc_processreportbill" ;//工序汇报提交/工序汇报反写制造订单

    public static final String SFC_REPORT_UPDATE_ORDER = "audit_updateOrder_beginbookdate";//工序汇报提交场景---更新生产订单开工预约计划时间步骤
    public static final String SFC_REPORT_UPDATE_ORDER_IMPL  = "kd.mmc.sfc.mservice.dtx.UpdateOrderBookDateServiceImpl";//工序汇报--更新生产订单开工预约计划时间实现
    /**
     * Scene shared by process-route changes and operation changes. Its single step below updates
     * orders.
     */
    public static final String MFTTECHNICSTPL  = "mfttechnicstpl" ;//工艺变更/工艺路线, 工序变更业务事务场景编号

    public static final String MFTTECHNICSTPL_UPDATE_ORDER  = "om_update_order" ;//工艺变更/工艺路线, 工序变更对订单的更新步骤编号
    public static final String MFTTECHNICSTPL_UPDATE_ORDER_IMPl   = "kd.bd.mpdm.mservice.dtx.OrderBookDateServiceDtxImpl";//工艺变更/工艺路线变更, 对订单的更新，需要传的bookDate


    public static final String XORDER  = "pom_xmftorder" ;//虚拟生产订单, 创建流程单业务事务场景编号

    public static final String XORDER_AUTOAUDIT  = "autoAudit" ;//自动审核步骤,  编号

    public static final String XORDER_AUTOAUDIT_IMPl   = "kd.mmc.pom.mservice.dtx.XOrderAutoAuditServiceImpl";//自动审核步骤


    /**
     * This scene has two steps: creating the internal route information and creating the
     * work-order route information.
     */
    public static final String SFC_CREATBILL  = "orderTechnicsService";//工单,  编号
    public static final String SFC_CREATBILL_INNER = "createInnerTechnicsBill";//内部工艺路线信息,  编号
    public static final String SFC_CREATBILL_INNER_IMPl   = "kd.mmc.sfc.mservice.dtx.CreateInnerTechnicBillServiceImpl";//内部工艺路线信息

    public static final String SFC_CREATBILL_MFT   = "createMftOrderTechnicsBill";//参照工艺路线生产工单信息,  编号
    public static final String SFC_CREATBILL_MFT_IMPL   = "kd.mmc.sfc.mservice.dtx.CreateMftTechnicBillServiceImpl";//参照工艺路线生产工单信息

    /**
     * The production order scene has two steps: begin work and audit transmit, each with its
     * implementation class.
     */
    public static final String ORDER  = "pom_mftorder";// 生产订单, 业务事务场景编号
    public static final String ORDER_TRANS_BEGINWORK = "transBeginWork";//生产订单开工的分布式事务步骤编号
    public static final String ORDER_TRANS_BEGINWORK_IMPl = "kd.mmc.pom.mservice.dtx.TransBeginWorkServiceImpl";//生产订单开工的分布式事务步骤实现
    public static final String ORDER_AUDITTRANSMIT = "auditTransmit";//生产订单审核的分布式事务步骤编号
    public static final String ORDER_AUDITTRANSMIT_IMPL = "kd.mmc.pom.mservice.dtx.AuditTransmitServiceImpl";//生产订单审核的分布式事务实现

    /**
     * Planned-issue calculation scene. Its one step saves the material calculation.
     */
    public static final String PLAN_CALC  = "pom_issueplancalc";// 计划发放的业务事务场景编号

    public static final String PLAN_CALC_START_CAL  = "startCaculate";//物料计算保存的分布式事务步骤编号
    public static final String PLAN_CALC_START_CAL_IMPL  = "kd.mmc.pom.mservice.dtx.MRPRunnerServiceImpl";//物料计算保存的分布式事务实现

}
