/*
 * Holds only public static final String constants, grouped in blocks by the string prefix their
 * values share: operation keys, header field keys and their one-letter codes, then keys prefixed
 * pb and pa, src and to, ret, scrap, mrq, diff and ext, each block led by a KEY_ENTITY_ constant
 * where one is declared. The class has no methods and no state beyond these constants, so there is
 * no call order to keep. Because each value is a compile-time constant, the Java compiler copies
 * it into every class that reads it, so a changed string takes effect there only after those
 * classes are recompiled. A few values repeat across blocks, such as "id", "seq" and
 * "diffsourcetype".
 */
package kd.bd.mpdm.common.mftorder.consts;

/**
 * @Description 补料通知单参数常量
 */
public class MftOrderRestructurBillConsts {

    /* ------现行参数------- */
    // 参数-按钮-补料计算
    public static final String KEY_OP_LOADINFO = "loadinfo";
    // 参数-按钮-补料预估
    public static final String KEY_OP_RESTRUCT = "restruct";
    // 参数-按钮-返工用量导入
    public static final String KEY_OP_RETBOMIMPORT = "retbomimport";
    // 参数-按钮-计划用量导入
    public static final String KEY_OP_MRQBOMIMPORT = "mrqbomimport";
	// 参数-按钮-报废用量导入
    public static final String KEY_OP_SCRAPBOMIMPORT = "scrapbomimport";
    // 差异用量导入
   	public static final String KEY_OP_DIFFBOMIMPORT = "diffbomimport";
    // 参数-按钮-报废子件导入
    public static final String KEY_OP_SCRAPSTOCKIMPORT = "scrapstockimport";
    // 参数-按钮-返工子件导入
    public static final String KEY_OP_RETSTOCKIMPORT = "retstockimport";
    // 差异子件导入
    public static final String KEY_OP_DIFFSTOCKIMPORT = "diffstockimport";
	//参数-供料实体-生产清单表码
    public static final String KEY_ENTITY_POM_QUERYBOM = "pom_querybom";
    // 按钮-工序对比导入
    public static final String KEY_OP_ROUTECOMPAREIMPORT = "routecompareimport";
    
    // 参数-主表-核算组织
    public static final String KEY_ORG = "org";
    // 参数-主表-单据编号
    public static final String KEY_BILLNO = "billno";
    // 参数-主表-单据日期
    public static final String KEY_BILLDATE = "billdate";
    // 参数-主表-补料人员
    public static final String KEY_REQUESTER = "requester";
    // 参数-主表-补料原因
    public static final String KEY_REASON = "reason";
    // 参数-主表-补料类型
    public static final String KEY_RESTRUCTURTYPE = "restructurtype";
    /**
     * Code "A" for the restructurtype field named by KEY_RESTRUCTURTYPE; the same letter is also
     * the value of KEY_PRODUCTTYPE_POM, so a bare "A" means nothing until it is paired with the
     * field it was read from, and comparisons should go through the constant that belongs to that
     * field.
     */
    public static final String KEY_RESTRUCTURTYPE_INVENTORY = "A";
    /**
     * Code "B" for the restructurtype field, the second of the two codes this class declares for
     * it; its value equals KEY_PRODUCTTYPE_OM, so equals() on the two constants returns true even
     * though they serve different fields.
     */
    public static final String KEY_RESTRUCTURTYPE_ORDER = "B";
    // 参数-主表-单据类型
    public static final String KEY_BILLTYPE = "billtype";
    // 参数-主表-单据状态
    public static final String KEY_BILLSTATUS = "billstatus";
    // 参数-主表-生产类型
    public static final String KEY_PRODUCTTYPE = "producttype";
    /**
     * Code "A" for the producttype field named by KEY_PRODUCTTYPE; only two product-type codes are
     * declared here, so code that branches on this field against these constants has two named
     * cases, and any other stored value matches neither.
     */
    public static final String KEY_PRODUCTTYPE_POM = "A";
    /**
     * Code "B" for the producttype field; its value equals KEY_RESTRUCTURTYPE_ORDER, so using one
     * constant in place of the other compiles and matches at run time with no error, which makes
     * such a swap silent.
     */
    public static final String KEY_PRODUCTTYPE_OM = "B";
    // 参数-主表-是否补料
    public static final String KEY_ISRESTRUCTURED = "isrestructured";
    // 参数-主表-是否返工
    public static final String KEY_ISRETURNED = "isreturned";
    // 参数-主表-是否废品回库
    public static final String KEY_ISSCRAPPED = "isscrapped";

    // 参数-投料实体(补料前)-物料主数据编码
    public static final String KEY_PRODUCT_BEFORE_MFTMATERIAL = "pbmftmaterial";
    // 参数-投料实体(补料前)-物料编码
    public static final String KEY_PRODUCT_BEFORE_MATERIAL = "pbmaterial";
    // 参数-投料实体(补料前)-物料名称
    public static final String KEY_PRODUCT_BEFORE_MATERIALNAME = "pbmaterialname";
    // 参数-投料实体(补料前)-规格型号
    public static final String KEY_PRODUCT_BEFORE_MATERIALMODEL = "pbmaterialmodel";
    // 参数-投料实体(补料前)-单位
    public static final String KEY_PRODUCT_BEFORE_UNIT = "pbunit";
    // 参数-投料实体(补料前)-配置编码
    public static final String KEY_PRODUCT_BEFORE_CONFIGUREDCODE = "pbconfiguredcode";
    // 参数-投料实体(补料前)-跟踪号
    public static final String KEY_PRODUCT_BEFORE_TRACKNUMBER = "pbtracknumber";
    // 参数-投料实体(补料前)-辅助属性
    public static final String KEY_PRODUCT_BEFORE_AUXPROPERTY = "pbauxproperty";
    // 参数-投料实体(补料前)-生产订单编号
    public static final String KEY_PRODUCT_BEFORE_ORDERNUMBER = "pbordernumber";
    // 参数-投料实体(补料前)-订单分录行号
    public static final String KEY_PRODUCT_BEFORE_ORDERENTRYSEQ = "pborderentryseq";
    // 参数-投料实体(补料前)-生产部门
    public static final String KEY_PRODUCT_BEFORE_PRODUCEDEPT = "pbproducedept";
    // 参数-投料实体(补料前)-指定BOM
    public static final String KEY_PRODUCT_BEFORE_BOM = "pbbom";
    // 参数-投料实体(补料前)-计划数量
    public static final String KEY_PRODUCT_BEFORE_QTY = "pbqty";
    // 参数-投料实体(补料前)-制造版本
    public static final String KEY_PRODUCT_BEFORE_MANUVERSION = "pbmanuversion";
    // 参数-投料实体(补料前)-工艺路线
    public static final String KEY_PRODUCT_BEFORE_PROCESSROUTE = "pbprocessroute";
    // 参数-投料实体(补料前)-业务类型
    public static final String KEY_PRODUCT_BEFORE_TRANSACTIONTYPE = "pbtransactiontype";
    // 参数-投料实体(补料前)-补料数量
    public static final String KEY_PRODUCT_BEFORE_RESTRUCTURQTY = "pbrestructurqty";
    // 参数-投料实体(补料前)-可补料数量
    public static final String KEY_PRODUCT_BEFORE_CANRESTRUCTURQTY = "pbcanrestructurqty";
    // 参数-投料实体(补料前)-来源单据id
    public static final String KEY_PRODUCT_BEFORE_ORDERID = "pborderid";
    // 参数-投料实体(补料前)-来源分录id
    public static final String KEY_PRODUCT_BEFORE_ORDERENTRYID = "pborderentryid";
    // 参数-投料实体(补料前)-外键对应单据id
    public static final String KEY_PRODUCT_BEFORE_XORDERID = "pbxorderid";

    // 参数-投料实体(补料后)
    public static final String KEY_PRODUCT_AFTER_MFTMATERIAL = "pamftmaterial";
    /**
     * Material key of the after-restructure block; this key and those below it down to
     * paorderentryid have no comments of their own, all take the "pa" prefix, and many mirror a
     * "pb" key above with the same suffix, as pbmaterial and pamaterial do.
     */
    public static final String KEY_PRODUCT_AFTER_MATERIAL = "pamaterial";
    /**
     * Material-name key, paired with pbmaterialname in the before block; the two values differ
     * only in their first two letters.
     */
    public static final String KEY_PRODUCT_AFTER_MATERIALNAME = "pamaterialname";
    /**
     * Material-model key, the after counterpart of pbmaterialmodel in the before block.
     */
    public static final String KEY_PRODUCT_AFTER_MATERIALMODEL = "pamaterialmodel";
    /**
     * Unit key, the after counterpart of pbunit; quantity keys such as parestructurqty sit in the
     * same block beside it.
     */
    public static final String KEY_PRODUCT_AFTER_UNIT = "paunit";
    /**
     * Configured-code key, matching pbconfiguredcode and the configured-code keys of the ret,
     * scrap, mrq, diff and ext blocks, each of which uses its own prefix.
     */
    public static final String KEY_PRODUCT_AFTER_CONFIGUREDCODE = "paconfiguredcode";
    /**
     * Track-number key, the after counterpart of pbtracknumber; the diff and ext blocks declare
     * their own, difftracknumber and exttracknumber.
     */
    public static final String KEY_PRODUCT_AFTER_TRACKNUMBER = "patracknumber";
    /**
     * Manufacturing-version key, matching pbmanuversion; pabomversion further down is a separate
     * key with no pb counterpart in this class.
     */
    public static final String KEY_PRODUCT_AFTER_MANUVERSION = "pamanuversion";
    /**
     * Process-route key, matching pbprocessroute in the before block.
     */
    public static final String KEY_PRODUCT_AFTER_PROCESSROUTE = "paprocessroute";
    /**
     * Plan-prepare-time key; this and the two time keys after it exist only in the after block,
     * since the pb keys above declare no planned times.
     */
    public static final String KEY_PRODUCT_AFTER_PLANPREPARETIME = "paplanpreparetime";
    /**
     * Plan-begin-time key; it shares its planbegintime suffix with srcplanbegintime and
     * toplanbegintime in the src and to blocks.
     */
    public static final String KEY_PRODUCT_AFTER_PLANBEGINTIME = "paplanbegintime";
    /**
     * Plan-end-time key; its suffix is planendtime, while the src and to blocks use planfinishtime
     * for their end times, so the end-time keys do not share one suffix across blocks.
     */
    public static final String KEY_PRODUCT_AFTER_PLANENDTIME = "paplanendtime";
    /**
     * Transaction-type key, matching pbtransactiontype; pabiztype on the next line is a second,
     * distinct key in the after block.
     */
    public static final String KEY_PRODUCT_AFTER_TRANSACTIONTYPE = "patransactiontype";
    /**
     * Biz-type key, with no pb counterpart declared in this class.
     */
    public static final String KEY_PRODUCT_AFTER_BIZTYPE = "pabiztype";
    /**
     * Restructure-quantity key, matching pbrestructurqty; the before block also has pbqty and
     * pbcanrestructurqty, which have no pa counterparts here.
     */
    public static final String KEY_PRODUCT_AFTER_RESTRUCTURQTY = "parestructurqty";
    /**
     * Work-center key for the after block; the src and to blocks hold work centers per operation
     * under srcoprworkcenter and tooprworkcenter.
     */
    public static final String KEY_PRODUCT_AFTER_WORKCENTER = "paworkcenter";
    /**
     * BOM-version key, declared only for the after block; pabom two lines below is a different key
     * whose value starts with the same letters.
     */
    public static final String KEY_PRODUCT_AFTER_BOMVERSION = "pabomversion";
    /**
     * Produce-department key, matching pbproducedept in the before block.
     */
    public static final String KEY_PRODUCT_AFTER_PRODUCEDEPT = "paproducedept";
    /**
     * BOM key, matching pbbom; keep it apart from pabomversion, which shares its first five
     * letters.
     */
    public static final String KEY_PRODUCT_AFTER_BOM = "pabom";
    /**
     * Auxiliary-property key, matching pbauxproperty; the ret, scrap, mrq, diff and ext blocks
     * name theirs with an id suffix, such as retauxpropertyid.
     */
    public static final String KEY_PRODUCT_AFTER_AUXPROPERTY = "paauxproperty";
    /**
     * Deal-status key; it and padealresult below have no pb counterpart in this class.
     */
    public static final String KEY_PRODUCT_AFTER_DEALSTATUS = "padealstatus";
    /**
     * Deal-result key, the partner of padealstatus in the after block.
     */
    public static final String KEY_PRODUCT_AFTER_DEALRESULT = "padealresult";
    /**
     * Order-entry-id key, the only order key in the after block; the before block declares three,
     * pborderid, pborderentryid and pbxorderid.
     */
    public static final String KEY_PRODUCT_AFTER_ORDERENTRYID = "paorderentryid";
    // 项目成本
    public static final String KEY_PRODUCT_AFTER_PAWBS = "pawbs";
    /**
     * Project key, second of the project-cost keys that begin with pawbs; the diff and ext blocks
     * hold their own project keys, diffbdproject and extbdproject.
     */
    public static final String KEY_PRODUCT_AFTER_PABDPROJECT = "pabdproject";
    /**
     * Cost-ratio key, last of the three project-cost keys in the after block; no other block in
     * this class declares a cost-ratio key.
     */
    public static final String KEY_PRODUCT_AFTER_PACOSTRATIO = "pacostratio";

    // 返工单分录
    /* ------来源返工单实体------ */
    public static final String KEY_ENTITY_SRC = "srcentryentity";
    // 源变更类型
    public static final String KEY_SRC_CHANGETYPE = "srcchangetype";
    // 变更数量
    public static final String KEY_SRC_CHANGEQTY = "srcchangeqty";
    // 来源单据工序
    public static final String KEY_SRC_OPRNO = "srcoprno";
    // 变更单位
    public static final String KEY_SRC_OPRUNIT = "srcoprunit";
    // 工序
    public static final String KEY_SRC_OPROPERATION = "srcoproperation";
    // 工序描述
    public static final String KEY_SRC_OPRDESCRIPTION = "srcoprdescription";
    // 父工序号
    public static final String KEY_SRC_OPRPARENT = "srcoprparent";
    // 是否外协
    public static final String KEY_SRC_MACHININGTYPE = "srcmachiningtype";
    // 工序组织
    public static final String KEY_SRC_OPRORG = "srcoprorg";
    // 工作中心
    public static final String KEY_SRC_OPRWORKCENTER = "srcoprworkcenter";
    // 报告控制策略
    public static final String KEY_SRC_OPRCTRLSTRATEGY = "srcoprctrlstrategy";
    // 工序数量
    public static final String KEY_SRC_OPRQTY = "srcoprqty";
    // 累计已报工数量
    public static final String KEY_SRC_OPRTOTALREPORTQTY = "srcoprtotalreportqty";
    // 工序状态
    public static final String KEY_SRC_OPRSTATUS = "srcoprstatus";
    // 计划开工时间
    public static final String KEY_SRC_PLANBEGINTIME = "srcplanbegintime";
    // 计划完工时间
    public static final String KEY_SRC_PLANFINISHTIME = "srcplanfinishtime";
    // 来源单据id
    public static final String KEY_SRC_ORDERID = "srcorderid";
    // 来源单据分录id
    public static final String KEY_SRC_ORDERENTRYID = "srcorderentryid";
    // 来源工艺路线id
    public static final String KEY_SRC_MFTECHNICSID = "srcmftechnicsid";
    // 来源工艺路线分录id
    public static final String KEY_SRC_MFTECHNICSENTRYID = "srcmftechnicsentryid";
    // 工序版本号
    public static final String KEY_SRC_PROCESSSEQNAME = "srcprocessseqname";
    // 工序版本类型
    public static final String KEY_SRC_PROCESSSEQTYPE = "srcprocessseqtype";
    // 来源单据类型
    public static final String KEY_SRC_SOURCETYPE = "srcsourcetype";

    /* ------目标返工单实体------ */
    public static final String KEY_ENTITY_TO = "toentryentity";

    // 源变更类型
    public static final String KEY_TO_CHANGETYPE = "tochangetype";
    // 来源单据工序
    public static final String KEY_TO_OPRNO = "tooprno";
    // 变更单位
    public static final String KEY_TO_OPRUNIT = "tooprunit";
    // 工序
    public static final String KEY_TO_OPROPERATION = "tooproperation";
    // 工序描述
    public static final String KEY_TO_OPRDESCRIPTION = "tooprdescription";
    // 父工序号
    public static final String KEY_TO_OPRPARENT = "tooprparent";
    // 是否外协
    public static final String KEY_TO_MACHININGTYPE = "tomachiningtype";
    // 工序组织
    public static final String KEY_TO_OPRORG = "tooprorg";
    // 工作中心
    public static final String KEY_TO_OPRWORKCENTER = "tooprworkcenter";
    // 报告控制策略
    public static final String KEY_TO_OPRCTRLSTRATEGY = "tooprctrlstrategy";
    // 工序数量
    public static final String KEY_TO_OPRQTY = "tooprqty";
    // 工序状态
    public static final String KEY_TO_OPRSTATUS = "tooprstatus";
    // 计划开工时间
    public static final String KEY_TO_PLANBEGINTIME = "toplanbegintime";
    // 计划完工时间
    public static final String KEY_TO_PLANFINISHTIME = "toplanfinishtime";
    // 工序版本号
    public static final String KEY_TO_PROCESSSEQNAME = "toprocessseqname";
    // 工序版本类型
    public static final String KEY_TO_PROCESSSEQTYPE = "toprocessseqtype";
    // 工序车间
    public static final String KEY_TO_OPRWORKSHOP = "tooprworkshop";
    // 入库点
    public static final String KEY_TO_STORAGEPOINT = "tostoragepoint";
    // 入库检验方式
    public static final String KEY_TO_INSPECTIONTYPE = "toinspectiontype";
    // 目标单据类型
    public static final String KEY_TO_SOURCETYPE = "tosourcetype";

    /* ------返工退料实体------ */
    public static final String KEY_ENTITY_RET = "retstockentry";
    // 来源单据工序
    public static final String KEY_RET_OPRNO = "retoprno";
    // 工序
    public static final String KEY_RET_OPROPERATION = "retoproperation";
    // 工序描述
    public static final String KEY_RET_TOPRDESCRIPTION = "retoprdescription";
    // 父工序号
    public static final String KEY_RET_OPRPARENT = "retoprparent";
    // 工序版本号
    public static final String KEY_RET_PROCESSSEQNAME = "retprocessseqname";
    // 工序版本类型
    public static final String KEY_RET_PROCESSSEQTYPE = "retprocessseqtype";
    // 物料主数据编码
    public static final String KEY_RET_MFTMATERIAL = "retmftmaterial";
    // 退料物料
    public static final String KEY_RET_MATERIAL = "retmaterial";
    // 退料物料单位
    public static final String KEY_RET_MATERIALUNITID = "retmaterialunitid";
    // 可补退数量
    public static final String KEY_RET_CANRETURNQTY = "retcanreturnqty";
    // 本次返工数量
    public static final String KEY_RET_THISRETURNQTY = "retthisreturnqty";
    // 补退单位
    public static final String KEY_RET_UNIT = "retunit";
    // 需求数量
    public static final String KEY_RET_DEMANDQTY = "retdemandqty";
    // 已领数量
    public static final String KEY_RET_RECEIVEDBASEQTY = "retreceivedbaseqty";
    // 计划补退数量
    public static final String KEY_RET_PLANRETURNBASEQTY = "retplanreturnbaseqty";
    // 需求仓库
    public static final String KEY_RET_WAREHOUSEID = "retwarehouseid";
    // 需求库存组织
    public static final String KEY_RET_SUPPLYORGID = "retsupplyorgid";
    // 发料模式
    public static final String KEY_RET_ISSUEMODE = "retissuemode";
    // 配置编码
    public static final String KEY_RET_CONFIGUREDCODE = "retconfiguredcode";
    // 辅助属性id
    public static final String KEY_RET_AUXPROPERTYID = "retauxpropertyid";
    // 数量类型
    public static final String KEY_RET_QTYTYPE = "retqtytype";
    // 订单id
    public static final String KEY_RET_ORDERID = "retorderid";
    // 订单分录
    public static final String KEY_RET_ORDERENTRYID = "retorderentryid";
    // 工艺路线
    public static final String KEY_RET_MFTECHNICSID = "retmftechnicsid";
    // 工艺路线分录
    public static final String KEY_RET_MFTECHNICSENTRYID = "retmftechnicsentryid";
    // 选配类单据ID
    public static final String KEY_RET_STOCKID = "retstockid";
    // 选配类单据分录ID
    public static final String KEY_RET_STOCKENTRYID = "retstockentryid";
    // BOM版本
    public static final String KEY_RET_BOMID = "retbomid";
    // BOM版本分录
    public static final String KEY_RET_BOMENTRYID = "retbomentryid";
    // 退料分子
    public static final String KEY_RET_QTYNUMERATOR = "retqtynumerator";
    // 退料分母
    public static final String KEY_RET_QTYDENOMINATOR = "retqtydenominator";

    // 供应模式
    public static final String KEY_RET_SUPPLYMODE = "retsupplymode";
    // 供应商
    public static final String KEY_RET_SUPPLIERID = "retsupplierid";
    /**
     * Source-type key for the rework return block, declared without a comment; the matching keys
     * scrapsourcetype, mrqsourcetype and diffsourcetype carry comments that list A and B as their
     * codes.
     */
    public static final String KEY_RET_SOURCETYPE = "retsourcetype";
    
    /* ------报废退料实体------ */
    public static final String KEY_ENTITY_SCRAP = "scrapstockentry";
    // 来源单据工序
    public static final String KEY_SCRAP_OPRNO = "scrapoprno";
    // 工序
    public static final String KEY_SCRAP_OPROPERATION = "scrapoproperation";
    // 工序描述
    public static final String KEY_SCRAP_TOPRDESCRIPTION = "scrapoprdescription";
    // 父工序
    public static final String KEY_SCRAP_OPRPARENT = "scrapoprparent";
    // 工序计划版本
    public static final String KEY_SCRAP_PROCESSSEQNAME = "scrapprocessseqname";
    // 工序计划版本类型
    public static final String KEY_SCRAP_PROCESSSEQTYPE = "scrapprocessseqtype";
    // 物料主数据编码
    public static final String KEY_SCRAP_MFTMATERIAL = "scrapmftmaterial";
    // 退料物料
    public static final String KEY_SCRAP_MATERIAL = "scrapmaterial";
    // 可补退数量
    public static final String KEY_SCRAP_CANWASTEQTY = "scrapcanwasteqty";
    // 本次报废退料数量
    public static final String KEY_SCRAP_THISWASTEQTY = "scrapthiswasteqty";
    // 计划退数量
    public static final String KEY_SCRAP_PLANRETURNBASEQTY = "scrapplanreturnbaseqty";
    // 补退单位
    public static final String KEY_SCRAP_UNIT = "scrapunit";
    // 需求数量
    public static final String KEY_SCRAP_DEMANDQTY = "scrapdemandqty";
    // 已领数量
    public static final String KEY_SCRAP_RECEIVEDBASEQTY = "scrapreceivedbaseqty";
    // 需求仓库
    public static final String KEY_SCRAP_WAREHOUSEID = "scrapwarehouseid";
    // 需求库存组织
    public static final String KEY_SCRAP_SUPPLYORGID = "scrapsupplyorgid";
    // 发料模式
    public static final String KEY_SCRAP_ISSUEMODE = "scrapissuemode";
    // 配置编码
    public static final String KEY_SCRAP_CONFIGUREDCODE = "scrapconfiguredcode";
    // 辅助属性id
    public static final String KEY_SCRAP_AUXPROPERTYID = "scrapauxpropertyid";
    // 数量类型
    public static final String KEY_SCRAP_QTYTYPE = "scrapqtytype";
    // 订单id
    public static final String KEY_SCRAP_ORDERID = "scraporderid";
    // 订单分录
    public static final String KEY_SCRAP_ORDERENTRYID = "scraporderentryid";
    // 工艺路线
    public static final String KEY_SCRAP_MFTECHNICSID = "scrapmftechnicsid";
    // 工艺路线分录
    public static final String KEY_SCRAP_MFTECHNICSENTRYID = "scrapmftechnicsentryid";
    // 选配类单据ID
    public static final String KEY_SCRAP_STOCKID = "scrapstockid";
    // 选配类单据分录ID
    public static final String KEY_SCRAP_STOCKENTRYID = "scrapstockentryid";
    // BOM版本
    public static final String KEY_SCRAP_BOMID = "scrapbomid";
    // BOM版本分录
    public static final String KEY_SCRAP_BOMENTRYID = "scrapbomentryid";
    // 退料单位
    public static final String KEY_SCRAP_MATERIALUNITID = "scrapmaterialunit";
    // 供应模式
    public static final String KEY_SCRAP_SUPPLYMODE = "scrapsupplymode";
    // 供应商
    public static final String KEY_SCRAP_SUPPLIERID = "scrapsupplierid";

    // 退料分子
    public static final String KEY_SCRAP_QTYNUMERATOR = "scrapqtynumerator";
    // 退料分母
    public static final String KEY_SCRAP_QTYDENOMINATOR = "scrapqtydenominator";

    // 来源单据类型（A生产订单,B委外订单）
    public static final String KEY_SCRAP_SOURCETYPE = "scrapsourcetype";    
    
    
	/* ------计划领料实体------ */
	public static final String KEY_ENTITY_MRQ = "mrqstockentry";
	// 来源单据工序
	public static final String KEY_MRQ_OPRNO = "mrqoprno";
	// 工序
	public static final String KEY_MRQ_OPROPERATION = "mrqoproperation";
	// 工序描述
	public static final String KEY_MRQ_TOPRDESCRIPTION = "mrqoprdescription";
	// 父工序
	public static final String KEY_MRQ_OPRPARENT = "mrqoprparent";
	// srcprocessseqid
	public static final String KEY_MRQ_PROCESSSEQ = "mrqprocessseq";
	// srcprocessseqname
	public static final String KEY_MRQ_PROCESSSEQNAME = "mrqprocessseqname";
	// srcprocessseqtype
	public static final String KEY_MRQ_PROCESSSEQTYPE = "mrqprocessseqtype";
	// 物料主数据编码
	public static final String KEY_MRQ_MFTMATERIAL = "mrqmftmaterial";
	// 物料
	public static final String KEY_MRQ_MATERIAL = "mrqmaterial";
	/**
	 * Material-name key of the mrq block; its value begins with "mrp" where the other values in
	 * this block begin with "mrq", so a text search by the block prefix will not find it, and
	 * lookups must use the string as it stands.
	 */
	public static final String KEY_MRQ_MATERIALNAME = "mrpmaterialname";
	// 计划领料数量
	public static final String KEY_MRQ_MRQQTY = "mrqqty";
	// 补料单位
	public static final String KEY_MRQ_UNIT = "mrqunit";
	// 需求数量
	public static final String KEY_MRQ_DEMANDQTY = "mrqdemandqty";
	// 需求仓库
	public static final String KEY_MRQ_WAREHOUSEID = "mrqwarehouseid";
	// 需求库存组织
	public static final String KEY_MRQ_SUPPLYORGID = "mrqsupplyorgid";
	// 发料模式
	public static final String KEY_MRQ_ISSUEMODE = "mrqissuemode";
	// 配置编码
	public static final String KEY_MRQ_CONFIGUREDCODE = "mrqconfiguredcode";
	// 辅助属性id
	public static final String KEY_MRQ_AUXPROPERTYID = "mrqauxpropertyid";
	// 数量类型
	public static final String KEY_MRQ_QTYTYPE = "mrqqtytype";
	// 订单id
	public static final String KEY_MRQ_ORDERID = "mrqorderid";
	//bomid
	public static final String KEY_MRQ_BOMID = "mrqbomid";
	//bomentryid
	public static final String KEY_MRQ_BOMENTRYID = "mrqbomentryid";
	// 退料单位
	public static final String KEY_MRQ_MATERIALUNITID = "mrqbaseunitid";
	// 退料分子
	public static final String KEY_MRQ_QTYNUMERATOR = "mrqqtynumerator";
	// 退料分母
	public static final String KEY_MRQ_QTYDENOMINATOR = "mrqqtydenominator";

	// 供应模式
	public static final String KEY_MRQ_SUPPLYMODE = "mrqsupplymode";
	// 供应商
	public static final String KEY_MRQ_SUPPLIERID = "mrqsupplierid";
	// 来源单据类型（A生产订单,B委外订单）
	public static final String KEY_MRQ_SOURCETYPE = "mrqsourcetype";
	//useratio
	public static final String KEY_MRQ_USERATIO = "mrquseratio";
	//fixscrap
	public static final String KEY_MRQ_FIXSCRAP = "mrqfixscrap";
	//srcscraprate
	public static final String KEY_MRQ_SCRAPRATE = "mrqscraprate";

	/* ------差异子件实体------ */
	public static final String KEY_ENTITY_DIFF = "diffreturnstockentry";
	
	//差异子件分录id
	public static final String KEY_DIFF_ID = "id";
	// 差异子件分录seq
	public static final String KEY_DIFF_SEQ = "seq";
	// 来源物料主数据编码
	public static final String KEY_DIFF_DIFFMFTMATERIAL = "diffmftmaterial";
	// 差异物料
	public static final String KEY_DIFF_DIFFMATERIAL = "diffmaterial";
	// 辅助属性id
	public static final String KEY_DIFF_DIFFAUXPROPERTYID = "diffauxpropertyid";
	// 差异单位
	public static final String KEY_DIFF_DIFFMATERIALUNITID = "diffmaterialunitid";
	// 差异分子
	public static final String KEY_DIFF_DIFFQTYNUMERATOR = "diffqtynumerator";
	// 差异分母
	public static final String KEY_DIFF_DIFFQTYDENOMINATOR = "diffqtydenominator";
	// 已领数量
	public static final String KEY_DIFF_DIFFRECEIVEDBASEQTY = "diffreceivedbaseqty";
	// 计划补退数量
	public static final String KEY_DIFF_DIFFPLANRETURNBASEQTY = "diffplanreturnbaseqty";
	// 需求库存组织
	public static final String KEY_DIFF_DIFFSUPPLYORGID = "diffsupplyorgid";
	// 父工序号
	public static final String KEY_DIFF_DIFFOPRPARENT = "diffoprparent";
	// 来源工序号
	public static final String KEY_DIFF_DIFFOPRNO = "diffoprno";
	
	// 数量类型
	public static final String KEY_DIFF_DIFFQTYTYPE = "diffqtytype";
	// 退料类型
	public static final String KEY_DIFF_DIFFRETURNTYPE = "diffreturntype";
	// 差异原因
	public static final String KEY_DIFF_DIFFRETURNREASON = "diffreturnreason";
	// 用料系数
	public static final String KEY_DIFF_DIFFUSERATIO = "diffuseratio";
	// 需求仓库id
	public static final String KEY_DIFF_DIFFWAREHOUSE = "diffwarehouse";
	// 需求仓位id
	public static final String KEY_DIFF_DIFFRETLOCATION = "diffretlocation";
	// 需求类型
	public static final String KEY_DIFF_DIFFREQUIRETYPE = "diffrequiretype";
	// 项目
	public static final String KEY_DIFF_DIFFBDPROJECT = "diffbdproject";
	// wbs
	public static final String KEY_DIFF_DIFFWBS = "diffwbs";
	// 跟踪号
	public static final String KEY_DIFF_DIFFTRACKNUMBER = "difftracknumber";
	
	// 配置码
	public static final String KEY_DIFF_DIFFCONFIGUREDCODE = "diffconfiguredcode";
	// 差异来源单据类型（A生产订单,B委外订单）
	public static final String KEY_DIFF_DIFFSOURCETYPE = "diffsourcetype";

	// 供应模式
	public static final String KEY_DIFF_DIFFSUPPLYMODE = "diffsupplymode";
	// 供应商
	public static final String KEY_DIFF_DIFFSUPPLIERID = "diffsupplierid";


	
	/* ------额外用料实体------ */
	public static final String KEY_ENTITY_EXTRA = "extrafeedstockentry";
	//额外用料分录id
	public static final String KEY_EXTRA_ID = "id";
	// 额外用料分录seq
	public static final String KEY_EXTRA_SEQ = "seq";
	// 来源物料主数据编码
	public static final String KEY_EXTRA_EXTMFTMATERIAL = "extmftmaterial";
	// 差异物料
	public static final String KEY_EXTRA_EXTMATERIAL = "extmaterial";
	// 辅助属性id
	public static final String KEY_EXTRA_EXTAUXPROPERTYID = "extauxpropertyid";
	// 差异单位
	public static final String KEY_EXTRA_EXTMATERIALUNITID = "extmaterialunitid";
	// 差异分子
	public static final String KEY_EXTRA_EXTQTYNUMERATOR = "extqtynumerator";
	// 差异分母
	public static final String KEY_EXTRA_EXTQTYDENOMINATOR = "extqtydenominator";
	// 用料系數
	public static final String KEY_EXTRA_EXTUSERATIO = "extuseratio";
	// 計劃用料量
	public static final String KEY_EXTRA_EXTPLANFEEDBASEQTY = "extplanfeedbaseqty";
	// 用料原因
	public static final String KEY_EXTRA_EXTFEEDREASON = "extfeedreason";
	// 需求库存组织
	public static final String KEY_EXTRA_EXTSUPPLYORGID = "extsupplyorgid";
	// 需求仓库id
	public static final String KEY_EXTRA_EXTWAREHOUSE = "extwarehouse";
	// 需求仓位id
	public static final String KEY_EXTRA_EXTRETLOCATION = "extretlocation";
	// 需求类型
	public static final String KEY_EXTRA_EXTREQUIRETYPE = "extrequiretype";
	// 项目
	public static final String KEY_EXTRA_EXTBDPROJECT = "extbdproject";
	// wbs
	public static final String KEY_EXTRA_EXTWBS = "extwbs";
	// 跟踪号
	public static final String KEY_EXTRA_EXTTRACKNUMBER = "exttracknumber";

	// 配置码
	public static final String KEY_EXTRA_EXTCONFIGUREDCODE = "extconfiguredcode";
	// 父工序号
	public static final String KEY_EXTRA_EXTOPRPARENT = "extoprparent";
	// 来源工序号
	public static final String KEY_EXTRA_EXTOPRNO = "extoprno";

	// 数量类型
	public static final String KEY_EXTRA_EXTQTYTYPE = "extqtytype";
	/**
	 * Source-type key declared in the ext block; its value is "diffsourcetype", the same string as
	 * KEY_DIFF_DIFFSOURCETYPE, so reading either constant reaches one and the same key, while the
	 * ext block's other values begin with "ext".
	 */
	public static final String KEY_EXTRA_DIFFSOURCETYPE = "diffsourcetype";

	// 供应模式
	public static final String KEY_DIFF_EXTSUPPLYMODE = "extsupplymode";
	// 供应商
	public static final String KEY_DIFF_EXTSUPPLIERID = "extsupplierid";
	
	/**
	 * Key whose value carries the "pa" prefix of the after-restructure block, yet it is declared
	 * after the ext block and, unlike every other constant in this class, has no KEY_ prefix in
	 * its name.
	 */
	public static final String PARESTRUCTUROPRNO = "parestructuroprno";

}
