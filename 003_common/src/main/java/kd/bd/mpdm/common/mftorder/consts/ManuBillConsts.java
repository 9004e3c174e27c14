/*
 * Gathers the string keys that manufacturing order code uses: entity identifiers, field and entry
 * keys, operation keys and action ids. Almost all are public compile-time constants, and there are
 * two small lookups. Many header field keys have an entry-level twin whose value is the same word
 * with "entry" in front. Several constants under different names hold the same value, so editing
 * one leaves its twin unchanged. Only getEntryFields does any work: it maps an order name onto one
 * of two change identifiers and passes that, with the type name, to ChangeConfigUtils. Apart from
 * the private array behind getOtherFields the class keeps no data, so its members need no call
 * order.
 */
package kd.bd.mpdm.common.mftorder.consts;

import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Each public String here is a compile-time constant, so Java copies its value into every class
 * that uses it when that class is compiled; a changed value reaches callers only after they are
 * rebuilt.
 */
@SdkDeprecated
public class ManuBillConsts {

	/**
	 * Entity identifiers of neighbouring bills, most with a module prefix before the underscore;
	 * ENTITYID_EMFTMANUINBILLENTRY and ENTITYID_PROCESSREPORTBILLENTRY are bare words, billentry
	 * and sumentry, without that prefix.
	 */
	public static final String ENTITYID_EMFTMANUINBILL = "im_mdc_mftmanuinbill";
	public static final String ENTITYID_EMFTMANUINBILLENTRY = "billentry";
	public static final String ENTITYID_MFTRETURNBILL = "im_mdc_mftreturnbill";
	public static final String ENTITYID_MFTPROORDER = "im_mdc_mftproorder";
	public static final String ENTITYID_MFTFEEDORDER = "im_mdc_mftfeedorder";
	public static final String ENTITYID_MFTRETURNORDER = "im_mdc_mftreturnorder";
	public static final String ENTITYID_MFTORDERREPORT = "pom_mftorderreport";
	public static final String ENTITYID_PROCESSREPORTBILL = "sfc_processreportbill";
	public static final String ENTITYID_RESOURCE_ADJUST_BILL = "sfc_reportresource_adjust";
	/**
	 * Holds the same text as ENTITYID_XMFTORDER further down; the two are separate constants, so
	 * both must be edited to keep them equal.
	 */
	public static final String ENTITYID_POM_XSTOCK = "pom_xmftstock";
	public static final String ENTITYID_POM_XORDER = "pom_xmftorder";
	/**
	 * getEntryFields compares an order name against this value and ENTITYID_PROP_ORDER.
	 * ENTITYID_PROPXMFTORDER and ENTITYID_PROPMFTORDER further down repeat these two values under
	 * other names.
	 */
	public static final String ENTITYID_PROP_XORDER = "prop_xmftorder";
	public static final String ENTITYID_PROP_ORDER = "prop_mftorder";
	public static final String ENTITYID_PROCESSREPORTBILLENTRY = "sumentry";

	public static final String ENTITYID_PROTRANSFERBILL = "pom_protransferbill";

	/**
	 * Despite its KEY_ prefix, this holds an identifier of the same form as the ENTITYID_
	 * constants; it lacks the x that ENTITYID_XMFTORDER carries.
	 */
	public static final String KEY_ENTITYID = "pom_mftorder";
	public static final String KEY_QTY = "qty";
	public static final String KEY_BILLTYPE = "billtype";
	public static final String KEY_PLANQTY = "planqty";
	public static final String KEY_PLANBASEQTY = "planbaseqty";
	public static final String KEY_BILLNO = "billno";
	public static final String KEY_BILLSTATUS = "billstatus";
	public static final String KEY_SEQ = "seq";

	/**
	 * getEntryFields falls back to this value whenever the order name is not one of the two prop
	 * identifiers; ENTITYID_POM_XORDER above holds the same text.
	 */
	public static final String ENTITYID_XMFTORDER = "pom_xmftorder";
	public static final String KEY_ORG = "org";

	public static final String ENTITYID_BOM = "pdm_mftbom";
	public static final String ENTITYID_ROUTE = "pdm_route";
	public static final String ENTITYID_MANUVERSION = "pdm_manuversion";
	public static final String ENTITYID_ECNVERSION = "pdm_ecnversion";

	public static final String KEY_BOM = "bomid";
	/**
	 * A dotted path rather than a single field key: the part before the dot matches KEY_MATERIAL,
	 * and the part after it is a property reached through that field.
	 */
	public static final String KEY_BOM_MATERIAL = "material.masterid";
	public static final String KEY_BOM_MATERIALID = "materialid";
	public static final String KEY_BOM_ACTIONID = "selectBOM";
	public static final String ENTITYID_ENTRY = "treeentryentity";
	public static final String KEY_BOM_VERSION = "version";
	public static final String KEY_NUMBER = "number";

	/** 遥调关闭时间 */
	public static final String KEY_MODTIME_CLOSE_ACTIONID = "modCloseTime";
	/** 遥调下达时间 */
	public static final String KEY_MODTIME_TRANSMIT_ACTIONID = "modTransmitTime";
	/** 遥调账期 */
	public static final String KEY_MODTIME_BOOK_DATE_ACTIONID = "modBookDate";

	/**
	 * Header field keys. Most have an OTHER_ twin below whose value is "entry" plus the same word;
	 * for example, qualifiedqty here pairs with entryqualifiedqty for OTHER_ENTRYQUALIFIEDQTY.
	 */
	public static final String KEY_MATERIAL = "material";
	public static final String KEY_CONFIGUREDCODE = "configuredcode";
	public static final String KEY_TRACKNUMBER = "tracknumber";
	public static final String KEY_BATCHNO = "batchno";
	public static final String KEY_AUXPROPERTY = "auxproperty";
	public static final String KEY_INWARCONSIGNER = "inwarconsigner";
	public static final String KEY_INWARDEPT = "inwardept";
	public static final String KEY_WAREHOUSE = "warehouse";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_ISCONTROLQTY = "iscontrolqty";
	public static final String KEY_RCVINHIGHLIMIT = "rcvinhighlimit";
	public static final String KEY_RCVINLOWLIMIT = "rcvinlowlimit";
	public static final String KEY_INWARMAX = "inwarmax";
	public static final String KEY_INWARMIN = "inwarmin";
	public static final String KEY_OUTPUTOPERATION = "outputoperation";
	public static final String KEY_OUTPUTSEQ = "outputseq";
	public static final String KEY_OUTPUTPROSEQ = "outputproseq";
	public static final String KEY_QUALIFIEDQTY = "qualifiedqty";
	public static final String KEY_UNQUALIFIEDQTY = "unqualifiedqty";
	public static final String KEY_SCRAPQTY = "scrapqty";
	public static final String KEY_REPAIRQTY = "repairqty";
	public static final String KEY_REWORKQTY = "reworkqty";
	public static final String KEY_PICKINGPAIRS = "pickingpairs";
	public static final String KEY_QUAINWAQTY = "quainwaqty";
	public static final String KEY_UNQUAINWAQTY = "unquainwaqty";
	public static final String KEY_SCRINWAQTY = "scrinwaqty";
	public static final String KEY_REPINWAQTY = "repinwaqty";
	public static final String KEY_PLANSURETIME = "plansuretime";
	public static final String KEY_TRANSMITTIME = "transmittime";
	public static final String KEY_STARTWORKTIME = "startworktime";
	public static final String KEY_ENDWORKTIME = "endworktime";
	public static final String KEY_CLOSETIME = "closetime";
	public static final String KEY_CLOSER = "closer";
	public static final String KEY_ENDCASETIME = "endcasetime";
	public static final String KEY_SOURCEBILLTYPE = "sourcebilltype";
	public static final String KEY_SOURCEBILLNUMBER = "sourcebillnumber";
	public static final String KEY_SOURCEENTRYSEQ = "sourceentryseq";

	/**
	 * Entry-level twins of the header keys, each formed by putting "entry" before the header
	 * value. A few pair with keys declared later in the class: entryrptqty with KEY_RPTQTY,
	 * entryreportqty with KEY_REPORTQTY and entrystockqty with KEY_STOCKQTY.
	 */
	public static final String OTHER_ENTRYBATCHNO = "entrybatchno";
	public static final String OTHER_ENTRYAUXPROPERTY = "entryauxproperty";
	public static final String OTHER_ENTRYYIELDRATE = "entryyieldrate";
	public static final String OTHER_ENTRYESTSCRAPQTY = "entryestscrapqty";
	public static final String OTHER_ENTRYINWARCONSIGNER = "entryinwarconsigner";
	public static final String OTHER_ENTRYINWARDEPT = "entryinwardept";
	public static final String OTHER_ENTRYWAREHOUSE = "entrywarehouse";
	public static final String OTHER_ENTRYLOCATION = "entrylocation";
	public static final String OTHER_ENTRYUNIT = "entryunit";
	public static final String OTHER_ENTRYISCONTROLQTY = "entryiscontrolqty";
	public static final String OTHER_ENTRYRCVINHIGHLIMIT = "entryrcvinhighlimit";
	public static final String OTHER_ENTRYRCVINLOWLIMIT = "entryrcvinlowlimit";
	public static final String OTHER_ENTRYINWARMAX = "entryinwarmax";
	public static final String OTHER_ENTRYINWARMIN = "entryinwarmin";
	public static final String OTHER_ENTRYOUTPUTOPERATION = "entryoutputoperation";
	public static final String OTHER_ENTRYOUTPUTSEQ = "entryoutputseq";
	public static final String OTHER_ENTRYOUTPUTPROSEQ = "entryoutputproseq";
	public static final String OTHER_ENTRYRPTQTY = "entryrptqty";
	public static final String OTHER_ENTRYREPORTQTY = "entryreportqty";
	public static final String OTHER_ENTRYWORKWASTEQTY = "entryworkwasteqty";
	public static final String OTHER_ENTRYMTLCOSTQTY = "entrymtlcostqty";
	public static final String OTHER_ENTRYQUALIFIEDQTY = "entryqualifiedqty";
	public static final String OTHER_ENTRYUNQUALIFIEDQTY = "entryunqualifiedqty";
	public static final String OTHER_ENTRYSCRAPQTY = "entryscrapqty";
	public static final String OTHER_ENTRYREPAIRQTY = "entryrepairqty";
	public static final String OTHER_ENTRYREWORKQTY = "entryreworkqty";
	public static final String OTHER_ENTRYPICKINGPAIRS = "entrypickingpairs";
	public static final String OTHER_ENTRYSTOCKQTY = "entrystockqty";
	public static final String OTHER_ENTRYQUAINWAQTY = "entryquainwaqty";
	public static final String OTHER_ENTRYUNQUAINWAQTY = "entryunquainwaqty";
	public static final String OTHER_ENTRYSCRINWAQTY = "entryscrinwaqty";
	public static final String OTHER_ENTRYREPINWAQTY = "entryrepinwaqty";
	public static final String OTHER_ENTRYPLANSURETIME = "entryplansuretime";
	public static final String OTHER_ENTRYTRANSMITTIME = "entrytransmittime";
	public static final String OTHER_ENTRYSTARTWORKTIME = "entrystartworktime";
	public static final String OTHER_ENTRYENDWORKTIME = "entryendworktime";
	public static final String OTHER_ENTRYCLOSETIME = "entryclosetime";
	public static final String OTHER_ENTRYCLOSER = "entrycloser";
	public static final String OTHER_ENTRYENDCASETIME = "entryendcasetime";
	/**
	 * The constant's name and its value are spelled differently. The value follows the twin rule:
	 * entry plus completime, the value of KEY_COMPLETIME.
	 */
	public static final String OTHER_ENTRYCOMPLETTIME = "entrycompletime";
	public static final String OTHER_ENTRYSOURCEBILLTYPE = "entrysourcebilltype";
	public static final String OTHER_ENTRYSOURCEBILLNUMBER = "entrysourcebillnumber";
	public static final String OTHER_ENTRYSOURCEENTRYSEQ = "entrysourceentryseq";

	public static final String KEY_DELETELINE = "deleteentry";

	public static final String KEY_WAREHOUSEENTITYID = "bd_warehouse";
	public static final String KEY_ISOPENLOCATION = "isopenlocation";
	public static final String KEY_ENABLELOT = "enablelot";

	public static final String KEY_MATERIALENTITYID = "bd_material";
	public static final String KEY_MATERIALINVINFO = "bd_materialinventoryinfo";
	public static final String KEY_PRODUCTTYPE = "producttype";
	public static final String KEY_ISUSEAUXPTY = "isuseauxpty";
	public static final String OTHER_ENTRYMATERIAL = "entrymaterial";

	public static final String KEY_PROCESSROUTE = "processroute";
	public static final String KEY_UNIT = "unit";
	/**
	 * Shares its value, transactiontype, with KEY_TRANS_TRANSACTIONTYPE below, so either constant
	 * yields the same key.
	 */
	public static final String KEY_TRANSACTIONTYPE = "transactiontype";
    public static final String KEY_BIZTYPE = "biztype";

	/**
	 * Holds the same text as KEY_MPDM_TRANSACTPRODUCT further down; both are independent
	 * constants.
	 */
	public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";

	public static final String KEY_TRANS_TRANSACTIONTYPE = "transactiontype";
	public static final String KEY_TRANS_STOCKMATERIALS = "stockmaterials";

	public static final String KEY_TRANS_SUSPEND = "shutdowncontrol";
	public static final String KEY_TRANS_ISINNERPROCESS = "isinnerprocess";

	/** 下达 */
	public static final String KEY_TRANSMIT = "transmit";
	/** 反下达 */
	public static final String KEY_UNTRANSMIT = "untransmit";
	/** 开工 */
	public static final String KEY_BEGINWORK = "beginwork";
	/** 反开工 */
	public static final String KEY_UNBEGINWORK = "unbeginwork";
	/**
	 * As with the commented pairs around it, the reverse operation key is the forward key with
	 * "un" in front.
	 */
	public static final String KEY_ENDWORK = "endwork";
	public static final String KEY_UNENDWORK = "unendwork";
	/** 挂起 */
	public static final String KEY_HANGUP = "hangup";
	/** 反挂起 */
	public static final String KEY_UNHANGUP = "unhangup";
	/** 结案 */
	public static final String KEY_SHUT = "shut";
	/** 反结案 */
	public static final String KEY_UNSHUT = "unshut";
	/** 审核 */
	public static final String KEY_AUDIT = "audit";
	/** 反审核 */
	public static final String KEY_UNAUDIT = "unaudit";

	public static final String KEY_PLANSTATUS = "planstatus";
	public static final String KEY_TASKSTATUS = "taskstatus";
	/**
	 * Unlike the lowercase keys around it, this is a single uppercase letter kept beside
	 * KEY_TASKSTATUS.
	 */
	public static final String KEY_TASKSTATUS_FINISHED = "C";
	public static final String KEY_KITTINGSTATUS = "kittingstatus";
	public static final String KEY_PICKSTATUS = "pickstatus";
	public static final String KEY_BIZSTATUS = "bizstatus";

	public static final String OTHER_ENTRYSEQ = "entryseq";

	/* 生产订单 - > pom_mftstock 生产订单物料表实体标识 */
	public static final String KEY_ENTITYID_STOCK = "pom_mftstock";

	/* 生产订单 - > sfc_manftech 工序表实体标识 */
	public static final String KEY_ENTITYID_TECHNICS = "sfc_manftech";
	/**
	 * The value ends in seq while the name ends in ORDERENTRYID; STOCK_ORDERENTRYID below is the
	 * constant whose value is orderentryid.
	 */
	public static final String TECHNICS_ORDERENTRYID = "mftentryseq";

	/* 生产订单物料表中是否工序 */
	public static final String KEY_ISPROCEDURE = "isprocedure";
	/* 生产物料表单据分录内码 */
	public static final String STOCK_ORDERENTRYID = "orderentryid";
	public static final String KEY_PRODUCEDEPT = "producedept";

	public static final String KEY_SAVE = "save";
	public static final String KEY_PLANBEGINTIME = "planbegintime";
	public static final String KEY_PLANENDTIME = "planendtime";
	public static final String KEY_SUBMIT = "submit";
	/** 正式订单查看物料明细*/
	public static final String KEY_VIEWSTOCK = "viewstock";
    /** 正式订单查看工序明细*/
    public static final String KEY_VIEWTECHNICS = "viewtechnics";
    /** 生产订单查看下达物料工序明细*/
    public static final String KEY_VIEWMFTPROODER = "viewmftprooder";

	public static final String KEY_EXPENDBOMTIME = "expendbomtime";

	/**
	 * Dotted paths joining the KEY_BOM_VERSION key with the effectdate and invaliddate keys listed
	 * under KEY_BOMVERSION, so the dates are named through the version field.
	 */
	public static final String KEY_BOM_EFFECTDATE = "version.effectdate";
	public static final String KEY_BOM_INVALIDDATE = "version.invaliddate";

	public static final String KEY_BOMVERSION = "bd_bomversion";

	public static final String KEY_BOMVERSION_EFFECTDATE = "effectdate";
	public static final String KEY_BOMVERSION_INVALIDDATE = "invaliddate";

	public static final String OTHER_ENTRYWAITCHECKQTY = "entrywaitcheckqty";

	public static final String KEY_WAITCHECKQTY = "waitcheckqty";

	public static final String KEY_ISAPISTOCK = "isapistock";
	public static final String KEY_ISAPIPROCESS = "isapiprocess";
	/**
	 * Four keys: three entry-prefixed ones, then the header key scrapqty rather than its twin
	 * entryscrapqty. The array is built once, when the class is initialised.
	 */
	private static final String[] OTHERFIELDS = new String[] {OTHER_ENTRYBATCHNO, OTHER_ENTRYAUXPROPERTY,
			OTHER_ENTRYYIELDRATE,
			KEY_SCRAPQTY};

	/**
	 * Returns the shared array itself, the same object on every call, rather than a fresh copy.
	 */
	public static String[] getOtherFields() {
		return OTHERFIELDS;
	}

	/** 工艺更换 */
	public static final String KEY_ROUTEREPLACE = "routereplace";

	public static final String KEY_CALMATERIAL = "calmaterial";
	/** 工艺-制造版本*/
	public static final String KEY_MANUVERSION = "manuversion";
	/**
	 * KEY_RPTQTY and KEY_REPORTQTY are different keys, rptqty and reportqty, each with its own
	 * entry twin in the OTHER_ group above.
	 */
	public static final String KEY_YIELDRATE = "yieldrate";
	public static final String KEY_ESTSCRAPQTY = "estscrapqty";
	public static final String KEY_RPTQTY = "rptqty";
	/** 可报工数量*/
	public static final String KEY_REPORTQTY = "reportqty";
	/** 允许工废*/
	public static final String KEY_WORKWASTEQTY = "workwasteqty";
	/** 允许料耗*/
	public static final String KEY_MTLCOSTQTY = "mtlcostqty";

	public static final String KEY_STOCKQTY = "stockqty";
	public static final String KEY_COMPLETIME = "completime";
	public static final String KEY_BD_MATERIALMFTINFO = "bd_materialmftinfo";
	public static final String KEY_MPDM_TRANSACTPRODUCT = "mpdm_transactproduct";
	public static final String KEY_ISFAULT = "isfault";
	public static final String KEY_ISMAINPRODUCT = "ismainproduct";
	public static final String KEY_ISJOINTPRODUCT = "isjointproduct";
	/**
	 * Each unit or quantity key here is followed by its entry twin, built the same way as the
	 * OTHER_ group above.
	 */
	public static final String KEY_BASEUNIT = "baseunit";
	public static final String OTHER_BASEUNIT = "entrybaseunit";
	public static final String KEY_BASEQTY = "baseqty";
	public static final String OTHER_BASEQTY = "entrybaseqty";
	public static final String KEY_AUXPTYUNIT = "auxptyunit";
	public static final String OTHER_AUXPTYUNIT = "entryauxptyunit";
	public static final String KEY_AUXPTYQTY = "auxptyqty";
	public static final String OTHER_AUXPTYQTY = "entryauxptyqty";

	public static final String ENTITYID_MATERIALPLAN = "mpdm_materialplan";
	public static final String KEY_CHANGETYPE = "changetype";
	public static final String KEY_SRCBILLNO = "srcbillno";
	public static final String KEY_SRCBILLID = "srcbillid";

	public static final String KEY_SRCBILLENTRYID = "srcbillentryid";
	public static final String KEY_SRCBILLENTRYSEQ = "srcbillentryseq";
	public static final String ENTITYID_CHANGELOG = "pom_xmftorderlog";
	public static final String KEY_CREATOR = "creator";
	public static final String BAR_INSETENTRY = "advconbaritemap2";

	/**
	 * BOM 联副产品
	 */
	public static final String KEY_BOM_ISCOPRODUCT = "iscoproduct";
	public static final String KEY_BOM_COPENTRY = "copentry";
	/**
	 * 计划订单 变更单的bomentity
	 */
	public static final String KEY_ENTRY_LK = "treeentryentity_lk";

	/**
	 * Singular and plural forms are distinct keys, bomtype and bomtypes, and are not
	 * interchangeable.
	 */
	public static final String KEY_BOMTYPE = "bomtype";
	public static final String KEY_BOMTYPES = "bomtypes";

	public static final String KEY_PLANPREPARETIME = "planpreparetime";

	public static final String KEY_MATERIELMASTERID = "materielmasterid";
	/** 关联投料 */
	public static final String KEY_ENTRY_STOCKENTRY = "stockentry";
	/**
	 * KEY_ENTRY_OPRNO, KEY_ENTRY_OPRWORKCENTER and KEY_ENTRY_MACHININGTYPE hold the same values as
	 * KEY_OPRNO, KEY_OPRWORKCENTER and KEY_MACHININGTYPE further down.
	 */
	public static final String KEY_ENTRY_OPRNO = "oprno";
	/** 工序顺序 */
	public static final String KEY_ENTRY_PROCESSSEQ = "processseq";
	public static final String KEY_ENTRY_OPRWORKCENTER = "oprworkcenter";
	public static final String KEY_ENTRY_MACHININGTYPE = "machiningtype";
	public static final String KEY_ENTRY_OUTSUPPLIER = "outsupplier";

	public static final String KEY_ENTRY_WORKPROCEDUREID = "workprocedureid";

	public static final String KEY_SUPPLIER = "supplier";
	/** 工作中心头 */
	public static final String KEY_OPRWORKCENTER = "oprworkcenter";
	/** 工序 */
	public static final String KEY_OPROPERATION = "oproperation";
	/** 工序号 */
	public static final String KEY_OPRNO = "oprno";
	/** 加工类别 */
	public static final String KEY_MACHININGTYPE = "machiningtype";
	/** 归并头工序*/
	public static final String KEY_OPRPARENT = "oprparent";

	public static final String KEY_ISINSPECTION = "isinspection";
	/** 工序单台合格判断 */
	public static final String KEY_ACCEPTQTY = "acceptqty";
	/** 工序单台合格判断 */
	public static final String OTHER_ACCEPTQTY = "entryacceptqty";
	/** 报工倍数控制 */
	public static final String KEY_ISCONREPORTQTY = "isconreportqty";
	/** 报工最大数量 */
	public static final String KEY_REPMAXQTY = "repmaxqty";
	/** 允许报工最大系数 */
	public static final String KEY_REPMAXRATE = "repmaxrate";
	/** 报工最小数量 */
	public static final String KEY_REPMINQTY = "repminqty";
	/** 允许报工最小系数 */
	public static final String KEY_REPMINRATE = "repminrate";

	// 工作中心
	public static final String KEY_WORKCENTER = "workcenter";
	/** 序列 */
	public static final String KEY_MANUSEQ = "manuseq";
	public static final String KEY_ECNVERSION = "ecnversion";
	/** 源拆分单据号*/
	public static final String KEY_SRCSPLITBILLNUMBER = "srcsplitbillnumber";
	/** 源拆分单序列号（头上的序列号） */
	public static final String KEY_SRCSPLITBILLSEQ = "srcsplitbillseq";
	/** 源拆分单序列号（头上的序列号） */
	public static final String KEY_OMSRCSPLITBILLSEQ = "omsrcsplitbillseq";
	/** 源拆分单据号（分录） */
	public static final String KEY_ENTRYSRCSPLITBILLNUMBER = "entrysrcsplitbillnumber";
	/** 源拆分单序列号 */
	public static final String KEY_ENTRYSRCSPLITBILLSEQ = "entrysrcsplitbillseq";
	public static final String KEY_ORDERSPLIT = "ordersplit";
	public static final String KEY_ORDERMERGE = "ordermerge";

	public static final String KEY_HEADBILLNO = "headbillno";
	public static final String KEY_MATERIELINV = "materielinv";

	public static final String KEY_ENTRY_QUALITYORG = "qualityorg";
	public static final String KEY_ENTRY_BEGINBOOKDATE = "beginbookdate";
	public static final String KEY_ENTRY_CLOSEBOOKDATE = "closebookdate";
	/** 拆分数量合计 */
	public static final String KEY_ENTRY_TOTALSPLITQTY = "totalsplitqty";
	/** 拆分基本数量合计 */
	public static final String KEY_ENTRY_TOTALSPLITBASEQTY = "totalsplitbaseqty";
	/** 工序明细分录id*/
	public static final String KEY_ENTRY_OPRENTRYID = "oprentryid";
	/** 源单分录id */
	public static final String KEY_ENTRY_SRCORDERENTRYID = "srcorderentryid";
	/** 扩展日期区间*/
	public static final String KEY_ENTRY_PLANRANGE = "planrange";

	/** ID */
	public static final String KEY_ID = "id";

	/** 是否已领料 */
	public static final String KEY_ISREQAPPLY = "isreqapply";

	/** 排产员 */
	public static final String KEY_SCHEDULER = "scheduler";

	public static final String KEY_LOT = "lot";
	/** wbs */
	public static final String KEY_ENTRY_WBS = "wbs";

	public static final String KEY_ENTRY_BDPROJECT = "bdproject";
	/** 需求类型 */
	public static final String REQUIRETYPE = "requiretype";

	/** *******************************生产订单属性分组****************************************** */
	//生产订单
	public static final String ENTITYID_PROPXMFTORDER = "prop_xmftorder";
	//生产订单工序
	public static final String KEY_ENTITYID_PROPTECHNICS = "prop_manftech";
	//生产订单物料
	public static final String KEY_ENTITYID_PROPSTOCK = "prop_mftstock";

	/** *******************************计划属性分组****************************************** */
	//计划订单
	public static final String ENTITYID_PROPMFTORDER = "prop_mftorder";
	/**
	 * Holds a bare mftorder with no module prefix, unlike ENTITYID_PROPMFTORDER just above.
	 */
	public static final String PROPX_MFTORDER = "mftorder";

	//产品线
	public static final String KEY_PRODUCTLINE = "productline";

	//项目计划
	public static final String KEY_PROGRAMME = "programme";

	//生产订单变更单
	public static final String ENTITYID_PROPXMFTORDERLOG = "prop_xmftorderlog";

	//生产成本中心
	public static final String ECOSTCENTER = "ecostcenter";
	//委外部门
	public static final String ENTRUSTDEPT = "entrustdept";
	//委外虚拟仓
	public static final String VIMINSTORE = "viminstore";

	/**
	 * The private constructor blocks instances; every member is static and reached through the
	 * class name.
	 */
	private ManuBillConsts() {
	}

	/**
	 * Picks the change identifier to read the entry field list for, then returns whatever
	 * ChangeConfigUtils.getEntryFields gives for it and typeName. For "prop_mftorder" or
	 * "prop_xmftorder" it asks with "prop_xmftorder". For any other name, such as "pom_mftorder",
	 * it asks with "pom_xmftorder". typeName is passed on unchanged.
	 */
	public static String[] getEntryFields(String ordername, String typeName) {
		String changeName = ENTITYID_XMFTORDER;
		// equals is called on the constants, not on ordername, so a null ordername gives false
		// here and keeps the default instead of throwing.
		if (ManuBillConsts.ENTITYID_PROP_ORDER.equals(ordername) || ManuBillConsts.ENTITYID_PROP_XORDER.equals(ordername)) {
			changeName = ENTITYID_PROP_XORDER;
		}
		// The delegate's result goes straight back to the caller, with no check or copy in this
		// method.
		return ChangeConfigUtils.getEntryFields(changeName, typeName);
	}
}
