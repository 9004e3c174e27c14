/*
 * Field and entry keys for a rework bill, held as plain string constants with no behaviour. The
 * bill has a header and three entries, named by the ENTRY_ constants: a split-order entry, an
 * operation entry and an operation-activity entry. The prefix tells where each key lives: HEAD_
 * for the header, MANF_ for the split-order entry, OPR_ for the operation entry and ACT_ for the
 * activity entry. Only the header values repeat that prefix inside the string ("head_org"). Entry
 * values are bare names such as "billno", so the same value can also appear in another entity, as
 * "baseprocessseqqty" does in ManuftechReworkConsts.
 */
package kd.bd.mpdm.common.consts;

/**
 * The MANF_ keys describe each bill produced by splitting: its number, id, status and bill type,
 * the resulting production order and order row, plus material, route, quantity and rework state.
 * The OPR_ keys hold three sets of quantity and unit: basic (headqty, headunit), operation
 * (operationqty, oprunit), and standard versus rework (oprstandardqty, oprqty). The ACT_ keys keep
 * four formulas: standard time, time lower limit, standard quantity and quantity lower limit. The
 * two quantity formulas differ from the time ones only by the trailing "1". MANF_PARENTOPRPARENT,
 * OPR_PARENTOPRID and ACT_PARENTACTID link each row to its parent-layer row.
 */
public class ManufReworkConsts {

	// 返工单分录ID
	public static final String ENTRY_MANFENTRYENTITY = "manfentryentity";

	// 返工单操作信息分录ID
	public static final String ENTRY_OPRENTRYENTITY = "oprentryentity";

	// 返工单工序活动信息分录ID
	public static final String ENTRY_ACTENTRYENTITY = "actentryentity";

	// 表头_组织
	public static final String HEAD_ORG = "head_org";

	// 表头_处理方式
	public static final String HEAD_PROCESSMODE = "head_processmode";
	
	// 计划开始时间
	public static final String HEAD_PLANSTARTTIME = "head_planstarttime";
	
	// 计划完工时间
	public static final String HEAD_PLANFINISHTIME = "head_planfinishtime";
	
	// 返工单分录_拆分后单号
	public static final String MANF_BILLNO = "billno";

	// 返工单分录_拆分后单据ID
	public static final String MANF_BILLID = "billid";

	// 返工单分录_拆分后单据状态
	public static final String MANF_BILLSTATUS = "billstatus";

	// 返工单分录_单据类型
	public static final String MANF_BILLTYPE = "billtype";

	// 返工单分录_拆分后生产订单
	public static final String MANF_MANUFACTUREORDER = "manufactureorder";

	// 返工单分录_生产订单行号
	public static final String MANF_MFTENTRYSEQ = "mftentryseq";
	
	// 返工单分录_生产订单ID
	public static final String MANF_MANUFACTUREORDERID = "manufactureorderid";

	// 返工单分录_生产车间
	public static final String MANF_PRODUCTIONWORKSHOP = "productionworkshop";
	
	// 返工单分录_业务类型
	public static final String MANF_TRANSACTIONTYPE = "transactiontype";
	
	// 返工单分录_物料编码
	public static final String MANF_MATERIAL = "material";
	
	// 返工单分录_物料名称
	public static final String MANF_MATERIALNAME = "materialname";

	// 返工单分录_选择路线
	public static final String MANF_PROCESSROUTE = "processroute";

	// 返工单分录_数量
	public static final String MANF_BASEQTY = "baseqty";

	// 返工单分录_工序行号等于
    public static final String MANF_BASEPROCESSSEQQTY = "baseprocessseqqty";
    
	// 返工单分录_单位
	public static final String MANF_BASEUNIT = "baseunit";

	// 返工单分录_返工状态
	public static final String MANF_REWORKSTATE = "reworkstate";

	// 返工单分录_父层父工序ID
	public static final String MANF_PARENTOPRPARENT = "parentoprparent";

	// 返工单操作信息_目标工序号
	public static final String OPR_TARGETOPRNO = "targetoprno";

	// 返工单操作信息_父层工序号
	public static final String OPR_PARENTOPRNO = "parentoprno";

	// 返工单操作信息_组织
	public static final String OPR_OPRORG = "oprorg";

	//工作中心	
	public static final String OPR_OPRWORKCENTER= "oprworkcenter";

	// 返工单操作信息_生产车间
	public static final String OPR_OPRWORKSHOP = "oprworkshop";

	// 返工单操作信息_工序
	public static final String OPR_OPROPERATION = "oproperation";

	// 返工单操作信息_工序名称
	public static final String OPR_OPROPERATIONNAME = "oproperationname";

	// 返工单操作信息_工序描述
	public static final String OPR_OPRDESCRIPTION = "oprdescription";

	// 返工单操作信息_管控策略
	public static final String OPR_OPRCTRLSTRATEGY = "oprctrlstrategy";

	// 返工单操作信息_加工类型
	public static final String OPR_MACHININGTYPE = "machiningtype";

	// 返工单操作信息_工作站
	public static final String OPR_WORKSTATION = "workstation";

	// 返工单操作信息_检验类型
	public static final String OPR_INSPECTIONTYPE = "inspectiontype";

	// 返工单操作信息_计划开始时间
	public static final String OPR_OPRPLANBEGINTIME = "oprplanbegintime";

	// 返工单操作信息_计划完工时间
	public static final String OPR_OPRPLANFINISHTIME = "oprplanfinishtime";

	// 返工单操作信息_工序来源
	public static final String OPR_OPRSOURCETYPE = "oprsourcetype";

	// 返工单操作信息_可协作
	public static final String OPR_COLLABORATIVE = "collaborative";

	// 返工单操作信息_关键工序
	public static final String OPR_ISMILESTONEPROCESS = "ismilestoneprocess";

	// 返工单操作信息_成本中心
	public static final String OPR_ECOSTCENTER = "ecostcenter";

	// 返工单操作信息_基本数量
	public static final String OPR_HEADQTY = "headqty";

	// 返工单操作信息_基本单位
	public static final String OPR_HEADUNIT = "headunit";

	// 返工单操作信息_工序数量
	public static final String OPR_OPERATIONQTY = "operationqty";

	// 返工单操作信息_操作单位
	public static final String OPR_OPRUNIT = "oprunit";

	// 返工单操作信息_工序标准数量
	public static final String OPR_OPRSTANDARDQTY = "oprstandardqty";

	// 返工单操作信息_工序返工数量
	public static final String OPR_OPRQTY = "oprqty";

	// 返工单操作信息_父层工序ID
	public static final String OPR_PARENTOPRID = "parentoprid";

	// 返工单操作信息_生产领料标识
	public static final String OPR_ACCOUNTMANFETCHID = "accountmanfetchid";

	// 返工单操作信息_作业前准备
	public static final String OPR_BEGINWORKBF = "beginworkbf";

	// 返工单操作信息_首检记录
	public static final String OPR_FIRSTINSPECTION = "firstinspection";

	// 返工单操作信息_生产首检管控
	public static final String OPR_FIRSTINSPECTIONCONTROL = "firstinspectioncontrol";

	// 返工单工序活动信息_父层活动ID
	public static final String ACT_PARENTACTID = "parentactid";

	// 返工单工序活动信息_工序加工阶段
	public static final String ACT_PROCESSSTAGE = "processstage";

	// 返工单工序活动信息_工序活动
	public static final String ACT_ACTACTIVITY = "actactivity";

	// 返工单工序活动信息_活动名称
	public static final String ACT_ACTACTIVITYNAME = "actactivityname";

	// 返工单工序活动信息_活动资源
	public static final String ACT_ACTRESOURCES = "actresources";

	// 返工单工序活动信息_活动单位
	public static final String ACT_ACTUNIT = "actunit";

	// 返工单工序活动信息_工序数量
	public static final String ACT_ACTQTY = "actqty";

	// 返工单工序活动信息_标准时间公式
	public static final String ACT_ACTSTANDARDFORMULA = "actstandardformula";

	// 返工单工序活动信息_时间下限公式
	public static final String ACT_ACTMINFORMULA = "actminformula";

	// 返工单工序活动信息_标准数量公式
	public static final String ACT_ACTSTANDARDFORMULA1 = "actstandardformula1";

	// 返工单工序活动信息_数量下限公式
	public static final String ACT_ACTMINFORMULA1 = "actminformula1";

	// 返工单工序活动信息_计划开始时间
	public static final String ACT_ACTPLANBEGINTIME = "actplanbegintime";

	// 返工单工序活动信息_计划完工时间
	public static final String ACT_ACTPLANFINISHTIME = "actplanfinishtime";

}
