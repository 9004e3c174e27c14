/*
 * Field keys of the kitting analysis condition, whose main form id is ENTITY_NAME, plus the id of
 * the kitting analysis entity itself. The keys are grouped by section: common header fields, basic
 * information, analysis rule flags, material kitting settings, the supply scope and inventory
 * scope entries, and the demand document entry with its quantities, dates and statuses. Several
 * strings repeat across the kitting constant classes, such as "planopnumber", "head_dimension",
 * "priority" and "number", and each class holds its own copy, so changing one leaves the others
 * unchanged.
 */
package kd.bd.mpdm.common.kitting.consts;

/**
 * 齐套分析条件
 */
public class KittingAnalysisconConsts {

    // 主表
    public static final String ENTITY_NAME = "mpdm_kittinganalysiscon";

    //实体
    public static final String MPDM_KITTINGANALYSIS = "mpdm_kittinganalysis";     // 齐套分析
    // 单据头
    public static final String NUMBER = "number";
    /**
     * Standard header keys; "creator", "modifier" and "masterid" are the same strings that
     * CalcuColumns uses.
     */
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String ENABLE = "enable";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String MASTERID = "masterid";

    /*—— 基本信息——*/
    public static final String ORG = "org";                               //组织
    public static final String CPSTYPE = "cpstype";                       // MRP计算策略
    public static final String PRODUCTIONDOMAIN = "productiondomain";     // 生产域

    /*—— 分析规则——*/
    public static final String ISLOSSRATE = "islossrate";                //是否考虑损耗率
    public static final String ISKEYPART = "iskeypart";                   //是否考虑关键件
    public static final String ISREPLACE = "isreplace";                   //是否计算替代物料
    public static final String ISYIELD = "isyield";                       //是否计算安全库存
    public static final String ISRESERVE = "isreserve";                   //是否考虑预留量
    public static final String RELEASEMODE = "releasemode";               //预留释放方式
    public static final String RESULTRESERVE = "resultreserve";           //备货结果创建预留

    /*—— 物料齐套——*/
    public static final String ISLET = "islet";                           // 物料齐套
    public static final String ISDEFAULT = "isdefault";                   // 启用默认
    public static final String INVSTATUS = "invstatus";                   // 可用状态
    public static final String INVTYPE = "invtype";                       // 可用库存类型

    // 齐套供应分录
    public static final String SUPPLYSCOPEENTRY = "supplyscopeentry";     //  齐套供应范围分录信息

    /*—— 参与生产操作 ——*/
    public static final String KITTINGOPERATION = "kittingoperation";      // 分析参与的生产操作

    //需求单据类型
    public static final String DATASOURCEID = "datasourceid";                // 分析源ID '销售出库单单据ID'
    public static final String DATASOURCENUMBER = "datasourcenumber";        // 分析源编码
    public static final String SRCBILLENTRYID = "srcbillentryid";            // 需求单据实体行ID

    public static final String SUPPLYTYPE = "supplytype";                    // 供料方式

    // 符合条件供料
    public static final String INVSCOPEENTITY = "invscopeentity";           // 符合条件供料分录信息
    /**
     * Field keys listed under the INVSCOPEENTITY entry, one warehouse or location per row.
     */
    public static final String INVENTORYORG = "inventoryorg";               // 库存组织编码
    public static final String WAREHOUSE = "warehouse";                     // 仓库
    public static final String WAREHOUSENAME = "warehousename";             // 仓库名称
    public static final String LOCATION = "location";                       // 仓位
    public static final String WAREHOUSEADDRESS = "warehouseaddress";       // 仓库地址
    
    
    /**
     * Three ordering keys with different field names: PRIORITY, which has the same string as the
     * report's priority key, EPRIORITY and SEQ.
     */
    public static final String PRIORITY = "priority";               // 优先级
    public static final String EPRIORITY = "epriority";             // 优先级   -- 简单
    public static final String SEQ = "seq";                         // 排序   -- 多种类型
    public static final String STOCKSETUP = "stocksetup";           // 存货类型设置

    /**
     * Same string as PLANOPNUMBER in KittingAnalysisRptConsts.
     */
    public static final String PLANOPNUMBER = "planopnumber";               // 方案编码
    public static final String ENTITYTYPE = "entitytype";                   // 实体类型 --- 自定义实体
    public static final String KITTINGEXETIME = "kittingexetime";           // 上次分析完成时间
//    -----------------------'需求单据'分录信息----------------------------------------
    public static final String ENTRYENTITY = "entryentity";                 // 需求单据

    /**
     * ORDERID, ORDERENTRYID and ORDERNO locate one demand line by document id, line id and
     * document number.
     */
    public static final String ORDERID = "orderid";                         // 数据源ID ---需求单据PKID
    public static final String ORDERENTRYID = "orderentryid";               // 需求单据实体行ID
    public static final String ORDERNO = "orderno";                         // 需求单据编码
    public static final String BILLTYPE = "billtype";                       // 需求单据类型名称

    /**
     * Quantity pair of a demand line: the kittable quantity beside the required quantity.
     */
    public static final String CANKITTINGQTY = "cankittingqty";             // 可齐套数量
    public static final String NEEDKITTINGQTY = "needkittingqty";           // 需求数量

    public static final String REQUIREDATE = "requiredate";                 // 需求日期
    public static final String ESTIMATEKITTINGDATE = "estimatekittingdate"; // 预计齐套日期
    public static final String KITTINGSTATUS = "kittingstatus";             // 是否齐套    用enum

    public static final String PLANBEGINTIME = "planbegintime";             // 计划开始时间
    public static final String PLANENDTIME = "planendtime";                 // 计划完成时间
    public static final String BOMID = "bomid";                             // bom id

    /**
     * Four separate status keys for the demand line, kept apart from ANALYSISSTATUS below.
     */
    public static final String PLANSTATUS = "planstatus";                   // 计划状态
    public static final String TASKSTATUS = "taskstatus";                   // 任务状态
    public static final String BIZSTATUS = "bizstatus";                     // 生产状态
    public static final String PICKSTATUS = "pickstatus";                   // 领料状态

    public static final String ANALYSISSTATUS = "analysisstatus";           // 分析状态

    public static final String PICKINGPAIRS = "pickingpairs";               // 拣货对数
    public static final String HBILLTYPE = "hbilltype";                     // 需求单据类型
    /**
     * Same string as HEAD_DIMENSION in KittingAnalysisRptConsts.
     */
    public static final String HEAD_DIMENSION = "head_dimension";           // 分录新增分析维度

    public static final String ORDERSEQ = "orderseq";
    public static final String PRODUCTID = "productid";                     // 产品ID
    public static final String TRANSACTIONTYPE = "transactiontype";         // 事务类型
    public static final String BASEQTY = "baseqty";                         // 缺料数量
    public static final String BASEUNITID = "baseunitid";                   // 基本单位ID

}
