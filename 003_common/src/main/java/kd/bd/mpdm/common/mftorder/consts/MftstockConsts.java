/*
 * Holds only public static final String constants and a private constructor, so it keeps no state
 * and needs no call order. Most values are lowercase identifiers: header and detail-entry field
 * keys, a parallel set ending in "field", a smaller set ending in "_qty", entity numbers, a few
 * service keys and one-letter codes. Several constants under different names hold the same string,
 * so comparisons treat them as equal, but editing one value leaves its twins unchanged. Each value
 * is a compile-time constant that Java copies into every class that reads it, so those classes
 * must be recompiled after a value changes.
 */
package kd.bd.mpdm.common.mftorder.consts;

/* 生产领料单Consts */
public class MftstockConsts {

    /**
     * The private constructor blocks instantiation; every member is static, so callers reach the
     * values through the class name.
     */
    private MftstockConsts() {
    }

    /**
     * The values are matched exactly as written, including case, so a renamed value silently stops
     * matching any key that still uses the old spelling.
     */
    public static final String KEY_PRMT_BILLSTATUS = "billstatus";
    public static final String KEY_PRMT_PRODUCTID = "productid";
    public static final String KEY_PRMT_ORG = "org";

    /**
     * Kept separate from KEY_PRMT_ORG; the two values differ, so they cannot be swapped for each
     * other.
     */
    public static final String KEY_PRMT_MFTDEPTORGID = "mftdeptorgid";
    /**
     * The value "bomid" is used as the name stands; the TEXT part of the name does not change the
     * string.
     */
    public static final String KEY_TEXT_BOM = "bomid";
    public static final String KEY_BILLNO = "billno";
    public static final String KEY_ISCHANGED = "ischanged";
    public static final String KEY_BILLTYPE = "billtype";
    /**
     * Pairs with KEY_BASEUNITID, just as KEY_BILLAUXQTY pairs with KEY_BILLAUXUNIT; each quantity
     * key sits beside the key of its unit.
     */
    public static final String KEY_BASEQTY = "baseqty";// 基本数量
    public static final String KEY_BILLAUXQTY = "billauxqty";
    public static final String KEY_BASEUNITID = "baseunitid";
    public static final String KEY_BILLAUXUNIT = "billauxunit";
    /**
     * Holds a single identifier, not a formula.
     */
    public static final String KEY_ENTRY_WASTAGERATEFORMULA = "wastagerateformula";
    /**
     * The "_lk" suffix makes this value distinct from the plain "stockentry" entry key defined
     * further down.
     */
    public static final String KEY_STOCKENTRY_LK = "stockentry_lk";
    // 事务类型
    public static final String KEY_PRMT_TRANSACTIONTYPEID = "transactiontypeid";
    /**
     * KEY_TEXT_ORDER holds "orderno" and KEY_TEXT_ORDERID holds "orderid", so the number key and
     * the id key stay apart.
     */
    public static final String KEY_TEXT_ORDER = "orderno";
    public static final String KEY_TEXT_ORDERID = "orderid";
    public static final String KEY_TEXT_QTY = "qty";
    public static final String KEY_CREATEORG = "createorg";
    public static final String KEY_ENABLE = "enable";
    /**
     * Holds the bare string "entry", which is distinct from "stockentry" and from "entryfixscrap".
     */
    public static final String KEY_ENTRY = "entry";
    public static final String KEY_ENTRYFIXSCRAP = "entryfixscrap";
    /**
     * The version and revision keys differ only by the "re" prefix, so a one-letter typo selects
     * the other value.
     */
    public static final String KEY_TEXT_BOMVERSION = "bomversion"; // BOM版本号
    public static final String KEY_TEXT_BOMREVERSION = "bomreversion";//BOM修订版本号
    /**
     * Holds the generic "orderentryid"; KEY_ENTRY_ENTRYORDERENTRYID further down holds
     * "entryorderentryid", a different string.
     */
    public static final String KEY_PRMT_ORDERENTRYID = "orderentryid";

    // 订单状态
    public static final String KEY_TXT_ORDERSTATUS = "orderstatus";
    // 序号
    public static final String KEY_TEXT_SEQFIELD = "seqfield";
    // 物料编码
    public static final String KEY_PRMT_MATERIELFIELD = "materielfield";
    // 单位
    public static final String KEY_TEXT_MATERIALUNITIDFIELD = "materialunitidfield";
    // BOM版本
    public static final String KEY_PRMT_BOMVERSIONFIELD = "bomversionfield";
    // 组合属性
    public static final String KEY_TEXT_AUXPROPERTYFIELD = "auxpropertyfield";
    // 供料方式
    public static final String KEY_TYPE_SUPPLYMODEFIELD = "supplymodefield";
    // 供应商
    public static final String KEY_TEXT_SUPPLIERFIELD = "supplierfield";
    // 批号
    public static final String KEY_TEXT_BATCHNOFIELD = "batchnofield";
    // 供料业务组织
    public static final String KEY_PRMT_SUPPLYORGFIELD = "supplyorgfield";
/**
 * Unlike its neighbour it has no "field" suffix, so "supplyorg" and "supplyorgfield" are separate
 * keys.
 */
public static final String KEY_PRMT_SUPPLYORG = "supplyorg";
    // 供料仓库
    public static final String KEY_PRMT_WAREHOUSEFIELD = "warehousefield";
/**
 * Same pattern as KEY_PRMT_SUPPLYORG: "warehouse" differs from "warehousefield".
 */
public static final String KEY_PRMT_WAREHOUSE = "warehouse";
    // 供料库位
    public static final String KEY_PRMT_LOCATIONFIELD = "locationfield";
    // 分供应商业务组织
    public static final String KEY_PRMT_OUTORGUNITFIELD = "outorgunitfield";
    // 分供应商仓库
    public static final String KEY_PRMT_OUTWAREHOUSEFIELD = "outwarehousefield";
    // 分供应商库位
    public static final String KEY_PRMT_OUTLOCATIONFIELD = "outlocationfield";
    // 发料方式
    public static final String KEY_TYPE_ISSUEMODEFIELD = "issuemodefield";
    // 是否散装物料
    public static final String KEY_TYPE_ISBULKMATERIALFIELD = "isbulkmaterialfield";
    // 是否备货调拨
    public static final String KEY_TYPE_ISSTOCKALLOTFIELD = "isstockallotfield";
    // 是否反冲料
    public static final String KEY_CHECKBOX_BACKFLUSHFIELD = "backflushfield";
    // 反冲时间
    public static final String KEY_TYPE_BACKFLUSHTIMEFIELD = "backflushtimefield";
    // 是否关键件
    public static final String KEY_CHECKBOX_ISKEYPARTFIELD = "iskeypartfield";
    // 超发控制方式
    public static final String KEY_TYPE_OVERISSUECONTRLFIELD = "overissuecontrlfield";
    // 是否允许超发
    public static final String KEY_TEXT_ISSINHIGHLIMITFIELD = "issinhighlimitfield";
    // 超发比例或数量
    public static final String KEY_TEXT_EXTRARATIOQTYFIELD = "extraratioqtyfield";
    // 是否允许少发
    public static final String KEY_TEXT_ISSINLOWLIMITFIELD = "issinlowlimitfield";
    // 少发比例或数量
    public static final String KEY_TEXT_LACKRAITIOQTYFIELD = "lackraitioqtyfield";
    // 考虑最小批量
    public static final String KEY_CHECKBOX_CONSIDERMINBATCHFIELD = "considerminbatchfield";
    // 提前期
    public static final String KEY_TEXT_LEADTIMEFIELD = "leadtimefield";
    // 需求日期
    public static final String KEY_DATE_DEMANDDATEFIELD = "demanddatefield";
    // 工序
    public static final String KEY_PRMT_WORKPROCEDUREFIELD = "workprocedurefield";
    //工序说明
    public static final String KEY_PRMT_OPERATIONDESCFIELD = "operationdescfield";
    // 工序号
    public static final String KEY_TEXT_OPRNOFIELD = "oprnofield";
    // 顺序码
    public static final String KEY_TEXT_PROCESSSEQFIELD = "processseqfield";
    // 线边仓
    public static final String KEY_PRMT_OPRWORKCENTERFIELD = "oprworkcenterfield";
    // 委外供应商
    public static final String KEY_PRMT_SUPPLIERFIELD = "outsupplyfield";
    // 设置库位
    public static final String KEY_TEXT_SETUPLOCATIONFIELD = "setuplocationfield";
    // 备注
    public static final String KEY_TEXT_CHILDREMARKSFIELD = "childremarksfield";
    /*************** 非工序;非委外***************/
    // 序号
    public static final String KEY_TEXT_SEQFIELD_QTY = "seqfield_qty";
    // 物料编码
    public static final String KEY_PRMT_MATERIELFIELD_QTY = "materielfield_qty";
    // 单位
    public static final String KEY_TEXT_MATERIALUNITIDFIELD_QTY = "materialunitidfield_qty";
    // 标准用量
    public static final String KEY_TEXT_STANDQTYFIELD_QTY = "standqtyfield_qty";

    // 需求数量
    public static final String KEY_TEXT_DEMANDQTYFIELD = "demandqtyfield";
    // 实际发料数量
    public static final String KEY_TEXT_ACTISSUEQTYFIELD = "actissueqtyfield";
    // 领退数量
    public static final String KEY_TEXT_REJECTEDQTYFIELD = "rejectedqtyfield";
    // 上料数量
    public static final String KEY_TEXT_FEEDINGQTYFIELD = "feedingqtyfield";
    // 投产数量
    public static final String KEY_TEXT_ALLOTQTYFIELD = "allotqtyfield";
    // 废料数量
    public static final String KEY_TEXT_SCRAPQTYFIELD = "scrapqtyfield";
    // 在制数量
    public static final String KEY_TEXT_WIPQTYFIELD = "wipqtyfield";
    // 领用数量
    public static final String KEY_TEXT_CANSENDQTYFIELD = "cansendqtyfield";
    /** 复制生成后缓存的制造特征的实体行ID临时值 **/
    public static final String KEY_BASEDATA_MANFETCHENTRYFIELD = "manftechentryfield";

    /*************** 明细信息**************/
    // 明细信息
    public static final String KEY_ENTRY_STOCKENTRY = "stockentry"; // 明细信息
    /**
     * The detail-entry keys that follow carry no suffix; their "field"-suffixed counterparts above
     * are separate strings, for example "seq" against "seqfield".
     */
    public static final String KEY_ENTRY_SEQ = "seq"; // 序号
    public static final String KEY_ENTRY_MATERIALID = "materialid"; // 物料编码
    public static final String KEY_ENTRY_MCONFIGUREDCODE = "entryconfiguredcode"; // 辅助属性信息
    /**
     * Holds "materielmasterid", spelled "materiel", while KEY_ENTRY_MATERIALID uses "material";
     * the two spellings are kept exactly as written.
     */
    public static final String KEY_ENTRY_MATERIELMASTERID = "materielmasterid"; // 物料
    /**
     * Its allowed codes appear to be the one-letter constants just below.
     */
    public static final String KEY_ENTRY_QTYTYPE = "qtytype"; // 数量转换方式
    /**
     * Unlike the surrounding keys, the next three hold the one-letter codes "A", "B" and "C", not
     * field identifiers. Each is distinct, and comparisons need the exact uppercase letter.
     */
    public static final String KEY_ENTRY_QTYTYPE_CHANGE = "A";
    public static final String KEY_ENTRY_QTYTYPE_FIXED = "B";
    public static final String KEY_ENTRY_QTYTYPE_CHANGE2 = "C";
    /**
     * Holds "useratio", which is unrelated to "replaceratio" in the replacement group.
     */
    public static final String KEY_ENTRY_USERATIO = "useratio"; // 使用比例
    /**
     * The numerator and denominator keys are separate values; both must be read to rebuild the
     * ratio they name.
     */
    public static final String KEY_ENTRY_QTYNUMERATOR = "qtynumerator"; // 数量转化分子
    public static final String KEY_ENTRY_QTYDENOMINATOR = "qtydenominator"; // 数量转换分母
    public static final String KEY_ENTRY_MATERIALUNITID = "materialunitid"; // 单位
    public static final String KEY_ENTRY_MANFETCHENTRYID = "manftechentryid"; // 制造特征
    /**
     * Holds "fixscrap", while KEY_ENTRYFIXSCRAP holds "entryfixscrap"; the two are not
     * interchangeable.
     */
    public static final String KEY_ENTRY_FIXSCRAP = "fixscrap"; // 固定废品量
    public static final String KEY_ENTRY_SCRAPRATE = "scraprate"; // 损耗率
    /**
     * The "_qty" form of this key, "standqtyfield_qty", is a separate constant defined above.
     */
    public static final String KEY_ENTRY_STANDQTY = "standqty"; // 标准用量
    /**
     * Holds "demandqty", distinct from "demandqtyfield".
     */
    public static final String KEY_ENTRY_DEMANDQTY = "demandqty"; // 计划用量
    public static final String KEY_ENTRY_OUTQTY = "outqty"; // 退料数量
    public static final String KEY_ENTRY_ACTISSUEQTY = "actissueqty"; // 实发数量
    public static final String KEY_ENTRY_UNISSUEQTY = "unissueqty"; // 未发数量
    public static final String KEY_ENTRY_USEQTY = "useqty"; // 用量
    public static final String KEY_ENTRY_CHILDBOMID = "childbomid"; // 子阶BOM
    public static final String KEY_ENTRY_CHILDBOMVERSION = "childbomversion"; // 子阶BOM版本
/**
 * Follows the childbomid and childbomversion keys with the same "child" prefix; the value ends in
 * "id".
 */
public static final String KEY_ENTRY_CHILDAUXPROPERTYID = "childauxpropertyid"; // 子阶BOM辅助属性(主子生产订单时使用)
    public static final String KEY_ENTRY_SUPPLYMODE = "supplymode"; // 供料方式
    public static final String KEY_ENTRY_SUPPLIERID = "supplierid"; // 供应商
    public static final String KEY_ENTRY_BATCHNO = "batchno"; // 批号
/**
 * This and the following lines are indented differently, but they declare ordinary constants like
 * the rest.
 */
public static final String KEY_ENTRY_SUPPLYORGID = "supplyorgid"; // 供料业务组织
public static final String KEY_ENTRY_WAREHOUSEID = "warehouseid"; // 仓库
public static final String KEY_ENTRY_LOCATION = "location"; // 库位
/**
 * The "out" keys mirror the supply organisation, warehouse and location keys, prefixed with "out".
 */
public static final String KEY_ENTRY_OUTORGUNITID = "outorgunitid"; // 委外业务组织
public static final String KEY_ENTRY_OUTWAREHOUSEID = "outwarehouseid"; // 委外仓库
public static final String KEY_ENTRY_OUTLOCATION = "outlocation"; // 委外库位
public static final String KEY_ENTRY_ISSUEMODE = "issuemode"; // 发料方式
public static final String KEY_ENTRY_ISBULKMATERIAL = "isbulkmaterial"; // 是否散装用品
    public static final String KEY_ENTRY_ISSTOCKALLOT = "isstockallot"; // 是否备货调拨
    public static final String KEY_ENTRY_ISBACKFLUSH = "isbackflush"; // 反冲料
    public static final String KEY_ENTRY_BACKFLUSHTIME = "backflushtime"; // 反冲时间
    public static final String KEY_ENTRY_ISKEYPART = "iskeypart"; // 是否关键件
    public static final String KEY_ENTRY_OVERISSUECONTRL = "overissuecontrl"; // 超发控制方式
    public static final String KEY_ENTRY_ISSINHIGHLIMIT = "issinhighlimit"; // 是否允许超发
    public static final String KEY_ENTRY_EXTRARATIOQTY = "extraratioqty"; // 超发比例或数量
    public static final String KEY_ENTRY_ISSINLOWLIMIT = "issinlowlimit"; // 是否允许少发
    public static final String KEY_ENTRY_LACKRAITIOQTY = "lackraitioqty"; // 少发比例或数量
    public static final String KEY_ENTRY_LEADTIME = "leadtime"; // 提前期
    public static final String KEY_ENTRY_DEMANDDATE = "demanddate"; // 需求日期
    public static final String KEY_ENTRY_WORKPROCEDUREID = "workprocedureid"; // 工序
    public static final String KEY_ENTRY_OPERATIONDESC = "operationdesc"; // 工序说明
    public static final String KEY_ENTRY_SETUPLOCATION = "setuplocation"; // 设置库位
    public static final String KEY_ENTRY_CHILDREMARKS = "childremarks"; // 备注
    public static final String KEY_ENTRY_REJECTEDQTY = "rejectedqty"; // 领退数量
    public static final String KEY_ENTRY_FEEDINGQTY = "feedingqty"; // 上料数量
    public static final String KEY_ENTRY_ALLOTQTY = "allotqty"; // 投产数量
    public static final String KEY_ENTRY_SCRAPQTY = "scrapqty"; // 废料数量
    public static final String KEY_ENTRY_WIPQTY = "wipqty"; // 在制数量
    public static final String KEY_ENTRY_CANSENDQTY = "cansendqty"; // 领用数量
    public static final String KEY_ENTRY_OPRNO = "oprno"; // 工序号
    public static final String KEY_ENTRY_PROCESSSEQ = "processseq"; // 顺序码
    public static final String KEY_ENTRY_OPRWORKCENTER = "oprworkcenter"; // 线边仓
    public static final String KEY_ENTRY_MACHININGTYPE = "machiningtype"; // 加工方式
    public static final String KEY_ENTRY_OUTSUPPLIER = "outsupplier"; // 外协供应商
    /**
     * Has no label, unlike most entry keys; its value is "workplanid".
     */
    public static final String KEY_ENTRY_WORKPLANID = "workplanid";
    /**
     * Holds "promaterentryid"; KEY_ENTITYNUMBER_PROMATERDTB holds a different, entity-level value.
     */
    public static final String KEY_ENTRY_PROMATERENTRYID = "promaterentryid"; // BOM子件分录ID
    /**
     * Holds "bomentryid", separate from "promaterentryid", so the two ids cannot share a key.
     */
    public static final String KEY_ENTRY_BOMENTRYID = "bomentryid"; // BOM子件信息生成的原始分录ID
    public static final String KEY_ENTRY_ISCANNEGATIVE = "iscannegative"; // 允许超领
    public static final String KEY_ENTRY_ISBOMEXTEND = "isbomextend"; // BOM是否展开
    public static final String KEY_ENTRY_REWORK = "rework"; // 是否反工子项
    public static final String KEY_ENTRY_CONSIDERMINBATCH = "considerminbatch"; // 考虑最小批量
    /**
     * Holds "sourcetype", not to be confused with KEY_SOURCEBILLID near the end of the class.
     */
    public static final String KEY_ENTRY_SOURCETYPE = "sourcetype"; // 来源单据类型

    /**
     * Each header key in this group has a detail-entry twin with an "entry" prefix, for example
     * "wbs" and "entrywbs".
     */
    public static final String KEY_WBS = "wbs"; // WBS
    public static final String KEY_ENTRY_ENTRYWBS = "entrywbs"; // 明细信息-WBS
    public static final String KEY_BDPROJECT = "bdproject"; // 项目
    public static final String KEY_ENTRY_ENTRYBDPROJECT = "entrybdproject"; // 明细信息项目
    public static final String KEY_ENTRY_ENTRYTRACKNUMBER = "entrytracknumber"; // 明细信息追溯号
    /**
     * The header key "requiretype" and the entry key "entryrequiretype" are separate strings.
     */
    public static final String KEY_REQUIRETYPE = "requiretype"; // 需求类型
    public static final String KEY_ENTRY_REQUIRETYPE = "entryrequiretype"; // 明细信息需求类型

    /** 实体列表 **/
    // BOM实体编码
    public static final String KEY_ENTITYNUMBER_BOM = "pdm_mftbom";
    // BOM版本实体编码
    public static final String KEY_ENTITYNUMBER_BOMVERSION = "pdm_bomversion";
    // 业务组织实体编码
    public static final String KEY_ENTITYNUMBER_ORG = "bos_org";
    // 客户
    public static final String KEY_ENTITYNUMBER_CUSTOMER = "bd_customer";
    /**
     * Has no label, unlike the customer key above it; its value follows the same "bd_" prefix.
     */
    public static final String KEY_ENTITYNUMBER_SUPPLIER = "bd_supplier";
    // BOS生产订单
    public static final String KEY_ENTITYNUMBER_MANUFACTUREBILL = "pom_mftorder";
    // OM生产订单
    public static final String KEY_ENTITYNUMBER_OMMFTORDER = "om_mftorder";
    // 主生产计划订单
    public static final String KEY_ENTITYNUMBER_PROPMFTORDER = "prop_mftorder";
    // 主生产计划领料单
    public static final String KEY_ENTITYNUMBER_PROPMFTSTOCK = "prop_mftstock";
    // 订单产品同步
    public static final String KEY_ENTITYNUMBER_ORDERTOSTOCK = "mpdm_ordertostock";
    // 采购订单
    public static final String KEY_ENTITYNUMBER_PURORDERBILL = "pm_om_purorderbill";
    /** OM生产订单业务 */
    public static final String KEY_ENTITYNUMBER_COMPONENTLIST = "om_componentlist";
    /**
     * Holds "mpdm_transactout"; KEY_ENTITYNUMBER_TRANSACTPRODUCT below uses the same
     * "mpdm_transact" prefix.
     */
    public static final String KEY_ENTITYNUMBER_TRANSACTOUT = "mpdm_transactout";
    public static final String KEY_ENTITYNUMBER_OMMFTSTOCK = "om_mftstock";
    /**
     * Holds the same value as KEY_ENTITYNUMBER_COMPONENTLIST two lines up and as
     * KEY_ENTITY_OMSTOCK further down, so all three compare equal.
     */
    public static final String KEY_ENTITYNUMBER_OM_COMPONENTLIST = "om_componentlist";

    /**
     * Holds "pom_mftstock"; the next two add an "x" to their prefix's name part, "pom_xmftstock"
     * and "om_xmftstock".
     */
    public static final String KEY_ENTITYNUMBER_MANUFACTURESTOCK = "pom_mftstock";// 生产领料单
    public static final String KEY_ENTITYNUMBER_XMANUFACTURESTOCK = "pom_xmftstock"; // 生产领料退料单
    /**
     * Shares its label with the previous constant, but the values differ by prefix: "om_" here,
     * "pom_" there.
     */
    public static final String KEY_ENTITYNUMBER_OM_XMANUFACTURESTOCK = "om_xmftstock"; // 生产领料退料单
    
    /**
     * Holds "mpdm_transactproduct", distinct from "mpdm_transactout".
     */
    public static final String KEY_ENTITYNUMBER_TRANSACTPRODUCT = "mpdm_transactproduct";

    /**
     * The biztype entity key, kept separate from the numeric id string below.
     */
    public static final String KEY_ENTITYNUMBER_BIZTYPE = "bd_biztype"; // 业务类型

    /**
     * The id is kept as a String of digits, so comparing it with a numeric id needs a conversion
     * such as Long.parseLong, or a string form of that id.
     */
    public static final String KEY_STANDPRODUCT_BIZTYPEID = "738166303168232448";// 标准产品业务类型id
    /**
     * The entity-number constants from here down carry their module prefix in the value, "bd_",
     * "pdm_" or "pom_".
     */
    public static final String KEY_ENTITYNUMBER_MFTINFO = "bd_materialmftinfo";// 制造资料
    public static final String KEY_ENTITYNUMBER_WORKPROCEDURE = "pdm_workprocedure";// 工序
    /**
     * Holds "pom_manftech", spelled "manftech", matching the "manftechentryid" entry key.
     */
    public static final String KEY_ENTITYNUMBER_TECHNIES = "pom_manftech";// 制造特征
    public static final String KEY_ENTITYNUMBER_PROMATERDTB = "pdm_promaterdtb";// BOM子件分录
    /**
     * Holds "pdm_route", which shares the "pdm_" prefix with the BOM and workprocedure entity
     * keys.
     */
    public static final String KEY_ENTITYNUMBER_PROCESSROUTE = "pdm_route";// 工艺路线实体编码

    // 服务中用到的KEY
    public static final String KEY_MANUORDER = "manuorder";
    /**
     * Each "change" key adds the suffix to its base value, "manuorder" becoming "manuorderchange".
     */
    public static final String KEY_MANUORDERCHANGE = "manuorderchange";
    public static final String KEY_MANUSTOCK = "manustock";
    public static final String KEY_MANUSTOCKCHANGE = "manustockchange";
    /**
     * The only value here written with hyphens; the other service keys are single lowercase words.
     */
    public static final String KEY_MMC_POM_COMMON = "mmc-pom-common";

    // 加工方式
    public static final String KEY_ENUM_MACHININGTYPEFIELD = "machiningtypefield";

    // 供料组织业务单元
    public static final String KEY_SUPPLYORGUNITID = "supplyorgunitid";

    /**
     * Holds "entryissuemode", distinct from "issuemode" and "issuemodefield".
     */
    public static final String KEY_ENTRYISSUEMODE = "entryissuemode";

    // 分供应商业务单元
    public static final String KEY_OUTSTORAGEUNIT = "outstorageunit";
    // 分供应商仓库
    public static final String KEY_OUTWAREHOUSE = "outwarehouse";
    // 反冲料
    public static final String KEY_ENTRYISBACKFLUSH = "entryisbackflush";

    /**
     * Holds "mpdm_materialplan" with the "mpdm_" prefix.
     */
    public static final String KEY_MPDM_MATERIALPLAN = "mpdm_materialplan";

    /** 对应物料清单实体和标识 */
    public static final String KEY_MASTERID = "masterid";// 主数据ID
    /**
     * This group holds header keys for the change record named above it.
     */
    public static final String KEY_ISCONSIDERLOSS = "isconsiderloss";// 是否考虑余量
    public static final String KEY_ISSTOCKCHANGE = "isstockchange";// 父阶BOM标准用量变更的继承字段
    public static final String KEY_BIZTIME = "biztime";// 业务时间
    /**
     * Holds "reason"; KEY_XREASON holds "xreason", so the two keys stay apart.
     */
    public static final String KEY_REASON = "reason";// 变更原因
    public static final String KEY_ACTIVESTATUS = "activestatus";// 状态
    public static final String KEY_ACTIVER = "activer";// 变更人
    public static final String KEY_ACTIVEDATE = "activedate";// 变更时间
    public static final String KEY_REMARKS = "remarks";// 备注

    /**
     * KEY_ENTRYCHANGETYPE further down holds the same "entrychangetype", so both names resolve to
     * one key.
     */
    public static final String KEY_ENTRY_ENTRYCHANGETYPE = "entrychangetype";// 变更类型
    /**
     * Holds "stockno", while KEY_ENTRY_STOCKENTRYSEQ holds "stockentryseq"; the two share a label
     * but are different keys.
     */
    public static final String KEY_ENTRY_STOCKNO = "stockno";// 序号
    public static final String KEY_ENTRY_STOCKID = "stockid";// 生产领料单ID
    /**
     * Holds "stockentryid"; KEY_ENTRY_PSTOKENTRYID near the end adds a leading "p".
     */
    public static final String KEY_ENTRY_STOCKENTRYID = "stockentryid";//生产领料子件信息ID
    public static final String KEY_ENTRY_STOCKENTRYSEQ = "stockentryseq";// 序号
    /**
     * The product quantity and its unit are kept as a pair, "productbaseqty" and
     * "productbaseunit".
     */
    public static final String KEY_ENTRY_PRODUCTBASEQTY = "productbaseqty";// 基本生产数量
    public static final String KEY_ENTRY_PRODUCTBASEUNIT = "productbaseunit";// 单位
    public static final String KEY_ENTRY_PRODUCTTRANSID = "producttransid";//生产转换单ID
    /**
     * Holds the order number key, separate from the order entry id key that follows.
     */
    public static final String KEY_ENTRY_ENTRYORDERNO = "entryorderno";//生产订单编号
    public static final String KEY_ENTRY_ENTRYORDERENTRYID = "entryorderentryid";//生产订单分录ID
    public static final String KEY_ENTRY_PRODEPTORGID = "prodeptorgid";//生产部门
    public static final String KEY_ENTRY_PRODUCTNO = "productno";//产品编码
    /**
     * Holds "isjumplevel"; its value is boolean by name only.
     */
    public static final String KEY_ENTRY_ISJUMPLEVEL = "isjumplevel";//是否跳阶
    public static final String KEY_ENTRY_PARENTMATERIAL = "parentmaterial";//上级物料
    public static final String KEY_ENTRY_ECOSTCENTER = "ecostcenter";//责任成本中心
    /**
     * The source keys use a "src" prefix and the return keys an "x" prefix, for example
     * "srcbillid" against "xbillid".
     */
    public static final String KEY_SRCBILLID = "srcbillid";// 源单ID
    public static final String KEY_SRCBILLNO = "srcbillno";// 源单编号
    public static final String KEY_XBILLID = "xbillid";// 退单ID
    public static final String KEY_XBILLNO = "xbillno";// 退单编号
    /**
     * Holds "biztime", the same value as KEY_BIZTIME, so the return business time and the change
     * business time read the same key.
     */
    public static final String KEY_XBIZTIME = "biztime";// 退单业务时间
    public static final String KEY_XREASON = "xreason";// 退单变更原因
    public static final String KEY_CREATOR = "creator";// 创建人
    /**
     * The two JSON keys are distinct: "xbilljson" and "srcbilljson".
     */
    public static final String KEY_XBILLJSON = "xbilljson";// 退单数据
    public static final String KEY_SRCBILLJSON = "srcbilljson";// 退单来源单据
    /**
     * The entry-level sequence and id keys come in x and src pairs, each with its own value.
     */
    public static final String KEY_XBILLENTRYSEQ = "xbillentryseq"; // 退单变更子项序号
    public static final String KEY_XBILLENTRYID = "xbillentryid"; // 退单明细信息ID
    public static final String KEY_SRCBILLENTRYSEQ = "srcbillentryseq"; // 源单变更子项序号
    public static final String KEY_SRCBILLENTRYID = "srcbillentryid"; // 源单明细信息ID
    /**
     * Holds the same value as KEY_ENTRY_ENTRYCHANGETYPE.
     */
    public static final String KEY_ENTRYCHANGETYPE = "entrychangetype";// 变更类型

    /** 模块对应的字段标识 **/
    public static final String KEY_SUPPLIER = "supplier";
    /**
     * Holds "oprworkcenter", the same value as KEY_ENTRY_OPRWORKCENTER.
     */
    public static final String KEY_OPRWORKCENTER = "oprworkcenter";
    public static final String KEY_OPROPERATION = "oproperation"; // 工序
    /**
     * Holds "oprno", equal to KEY_ENTRY_OPRNO; the next constant likewise equals
     * KEY_ENTRY_MACHININGTYPE.
     */
    public static final String KEY_OPRNO = "oprno"; // 工序号
    public static final String KEY_MACHININGTYPE = "machiningtype"; // 加工方式
    /**
     * Holds "oprparent", which has no entry-level twin here.
     */
    public static final String KEY_OPRPARENT = "oprparent"; // 上级工序
    // 变更前的相关字段,不在实体中
    public static final String KEY_MFTENTRYSEQ = "mftentryseq";
    // VIEW库存用多返回页面缓存字段
    public static final String KEY_VIEWSTOCK = "viewstock";

    /** 主生产计划订单领料关联单据的相关属性字段 **/
    // 工作站
    public static final String KEY_PRMT_WORKSTATIONFIELD = "workstationfield";
    // 替代方案
    public static final String KEY_PRMT_REPLACEPLANFIELD = "replaceplanfield";
    // 优先级
    public static final String KEY_PRMT_PRIORITYFIELD = "priorityfield";
    // 是否主替代
    public static final String KEY_PRMT_ISMAINREPLACEFIELD = "ismainreplacefield";

    /**
     * The replacement entry keys below each have a "field"-suffixed twin in the next group.
     */
    public static final String KEY_ENTRY_REPLACEMETHOD = "replacemethod"; // 替换方式
    public static final String KEY_ENTRY_KITTINGREPCLASS = "kittingrepclass"; // 成套替换参数
    public static final String KEY_ENTRY_GROUPREPCLASS = "grouprepclass"; // 分组替换参数
    /**
     * Holds "repbynum"; its twin is "repbynumfield".
     */
    public static final String KEY_ENTRY_REPBYNUM = "repbynum"; // 限量替换数量
    public static final String KEY_ENTRY_REPLACERATIO = "replaceratio"; // 替代比例
    /**
     * Holds "entrybyratio", distinct from "replaceratio" just above.
     */
    public static final String KEY_ENTRY_ENTRYBYRATIO = "entrybyratio"; // 限比替换比例
    public static final String KEY_ENTRY_REPLACESTRA = "replacestra"; // 替换策略

    /** 替换页面相关属性 **/
    public static final String KEY_ENTRY_REPLACEMETHODFIELD = "replacemethodfield";
    /**
     * Note the mixed naming: some constants in this group use the KEY_FIELD_ prefix and others
     * KEY_ENTRY_, but all values end in "field".
     */
    public static final String KEY_FIELD_ENTRYBYRATIOFIELD = "entrybyratiofield";
    public static final String KEY_FIELD_REPLACERATIOFIELD = "replaceratiofield";
    public static final String KEY_FIELD_REPBYNUMFIELD = "repbynumfield";
    public static final String KEY_FIELD_GROUPREPCLASSFIELD = "grouprepclassfield";
    public static final String KEY_FIELD_KITTINGREPCLASSFIELD = "kittingrepclassfield";
    public static final String KEY_ENTRY_REPLACESTRAFIELD = "replacestrafield";
    /**
     * Holds "useqtyfield", the field twin of "useqty".
     */
    public static final String KEY_TEXT_USEQTYFIELD = "useqtyfield";// 用量

    /** 咨询线索关联单据的相关属性字段 **/
    // 工作站
    public static final String KEY_ENTRY_WORKSTATION = "workstation";
    // 替代方案
    public static final String KEY_ENTRY_REPLACEPLAN = "replaceplan";
    /**
     * Holds "priority", distinct from "reppriority" and "priorityfield".
     */
    public static final String KEY_ENTRY_PRIORITY = "priority";// 优先级
    /**
     * Holds "ismainreplace"; its field twin is "ismainreplacefield".
     */
    public static final String KEY_ENTRY_ISMAINREPLAC = "ismainreplace"; // 是否主替代

    /** 替换完成后的新替换组id **/
    public static final String KEY_ENTRY_REPLACE_GROUP_ID = "newreplacegroupid";
    /**
     * Holds "entryisreplace", distinct from "isreplace" in the service keys below.
     */
    public static final String KEY_ENTRY_IS_REPLACE = "entryisreplace"; // 是否替换

    /** OM销售订单关联单用到的相关属性字段 **/
    public static final String KEY_ENTITY_OMSTOCK = "om_componentlist";// OM领料单
    /**
     * Holds "om_xxcomponentlist", with a doubled "x" in the name part.
     */
    public static final String KEY_ENTITY_XOMSTOCK = "om_xxcomponentlist";// OM领料退料单
    /**
     * Holds "pm_om_purorderbill", the same value as KEY_ENTITYNUMBER_PURORDERBILL.
     */
    public static final String KEY_ENTITY_PURORDERBILL = "pm_om_purorderbill";// 采购订单

    /** 服务中用到的KEY **/
    public static final String KEY_OUTWARELOCATION = "outwarelocation";
    /**
     * Holds "mpdm_replaceplan", unlike "replaceplan" and "replaceplanfield".
     */
    public static final String KEY_MPDM_REPLACEPLAN = "mpdm_replaceplan";
    public static final String KEY_ISREPLACE = "isreplace"; // 是否替代
    /**
     * Holds the short key "auxpty", unrelated to the "auxpropertyfield" form key.
     */
    public static final String KEY_AUXPTY = "auxpty";
    public static final String KEY_REPPRIORITY = "reppriority"; // 替代优先级
    /**
     * Holds "entryidf", spelled with a trailing "f".
     */
    public static final String KEY_ENTRY_ENTRYIDF = "entryidf";

    /**
     * Holds "mrp_planorder", the only "mrp_" prefix here.
     */
    public static final String KEY_MRP_PLANORDER = "mrp_planorder";

    /**
     * The three repair keys share the "pom_mro" prefix and differ by the last word.
     */
    public static final String KEY_POM_MROSTOCK = "pom_mrostock"; // 维修领料单
    public static final String KEY_POM_MROORDER = "pom_mroorder"; // 维修工单
    public static final String KEY_POM_MROTOOL = "pom_mrotool"; // 维修工具
    
    /** 工单领料关联表中用到的相关属性字段 **/
    public static final String KEY_WORKCARD = "workcard"; // 工单
    /**
     * Holds "sourcebillid", a separate key from KEY_SRCBILLID, which holds "srcbillid".
     */
    public static final String KEY_SOURCEBILLID = "sourcebillid"; // 源单ID
    /**
     * Holds "pstockentryid", spelled with "stock" in the value though the constant name reads
     * "STOK".
     */
    public static final String KEY_ENTRY_PSTOKENTRYID = "pstockentryid";//生产领料子件信息ID
    /**
     * Holds "parentseq", distinct from the plain "seq" entry key.
     */
    public static final String KEY_ENTRY_PARENTSEQ = "parentseq";//父阶序号
    
}
