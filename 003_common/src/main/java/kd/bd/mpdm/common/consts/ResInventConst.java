/*
 * Holds string keys for a resource inventory and segment-restructuring record: ENTITY names the
 * entity, and the other constants name its fields, grouped mostly by prefix. Unprefixed keys cover
 * the base area and the order header, "split" marks the order split results, "to" marks most
 * after-restructuring route fields, and "ret" and "feed" mark the returned and supplemented
 * material entries. The prefixes are not applied everywhere: AUXPROPERTY sits among split results
 * and PROCESSORG and ROUTESOURCETYPE among route fields without them. Several values, such as
 * "material", "wbs", "workcenter", "baseqty" and "splitqty", equal keys in ProcessRouteConsts.
 */
package kd.bd.mpdm.common.consts;

/**
 <br>Description: 在制资源盘点结果
*/
public class ResInventConst {

    /**
     * 在制资源盘点结果
     */
    public static final String ENTITY = "pom_restructure_invent";
    //区段重组前：分录标识
    public static final String BEFORESEGMENTRESTRUC = "beforesegmentrestruc";
    //基础信息区域：生产组织
    public static final String ORG = "org";
    //基础信息区域：区段重组方式
    public static final String SEGMENTRESTRUCWAY = "segmentrestrucway";
    //区段重组前：区段重组前工单
    public static final String ENDRESTRUCORDER = "endrestrucorder";
    //区段重组前：ID
    public static final String ID = "id";
    //区段重组前：工单分录序号
    public static final String SEQ = "seq";
    //区段重组前工单表头：工单号序号
    public static final String ORDERSEQ = "orderseq";
    //区段重组前工单表头：工单号
    public static final String ORDERNO = "orderno";
    //区段重组前工单表头：工单分录ID
    public static final String MFTORDERENTRYID = "mftorderentryid";
    //区段重组前工单表头：单据类型
    public static final String BILLTYPE = "billtype";
    //区段重组前工单表头：业务类型
    public static final String BIZTYPE = "biztype";
    //区段重组前工单表头：交易类型
    public static final String TRANSACTIONTYPE = "transactiontype";
    //区段重组前工单表头：物料
    public static final String MATERIAL = "material";
    //区段重组前工单表头：单位
    public static final String UNIT = "unit";
    //区段重组前工单表头：数量
    public static final String QTY = "qty";
    //区段重组前工单表头：基本单位
    public static final String BASEUNIT = "baseunit";
    //区段重组前工单表头：基本单位数量
    public static final String BASEQTY = "baseqty";
    //区段重组前工单表头：辅助单位
    public static final String AUXPTYUNIT = "auxptyunit";
    //区段重组前工单表头：辅助数量
    public static final String AUXPTYQTY = "auxptyqty";
    //区段重组前工单表头：单据生产部门
    public static final String ORDERPRODUCEDEPT = "orderproducedept";
    //区段重组前工单表头：批号
    public static final String BATCHNO = "batchno";
    //区段重组前工单表头：制造版本号
    public static final String MANUVERSION = "manuversion";
    //区段重组前工单表头：BOMid
    public static final String BOMID = "bomid";
    //区段重组前工单表头：工艺路线
    public static final String PROCESSROUTE = "processroute";
    //区段重组前工单表头：需求类型
    public static final String REQUIRETYPE = "requiretype";
    //区段重组前工单表头：项目任务WBS
    public static final String WBS = "wbs";
    //区段重组前工单表头：项目
    public static final String BDPROJECT = "bdproject";
    //区段重组前工单表头：跟踪号
    public static final String TRACKNUMBER = "tracknumber";
    //区段重组前工单表头：配置代码
    public static final String CONFIGUREDCODE = "configuredcode";
    //区段重组前工单表头：工作中心
    public static final String WORKCENTER = "workcenter";
    //区段重组前工单表头：预计展开BOM时间
    public static final String EXPENDBOMTIME = "expendbomtime";
    //区段重组前工单表头：预计发料时间
    public static final String PLANPREPARETIME = "planpreparetime";
    //区段重组前工单表头：预计开工日期
    public static final String PLANBEGINTIME = "planbegintime";
    //区段重组前工单表头：预计完工日期
    public static final String PLANENDTIME = "planendtime";
    //区段重组前工单表头：计划状态
    public static final String PLANSTATUS = "planstatus";
    //区段重组前工单表头：任务状态
    public static final String TASKSTATUS = "taskstatus";
    //区段重组前工单表头：当前执行阶段
    public static final String BIZSTATUS = "bizstatus";
    //区段重组前工单表头：完工数量
    public static final String RPTQTY = "rptqty";
    //区段重组前工单表头：完工基本数量
    public static final String RPTBASEQTY = "rptbaseqty";
    //区段重组前工单表头：完工入库数量
    public static final String INWARQTY = "inwarqty";
    //区段重组前工单表头：完工入库基本数量
    public static final String INWARBASEQTY = "inwarbaseqty";
    //区段重组前工单表头：可拆分数量
    public static final String SEPARABLEQTY = "separableqty";
    //区段重组前工单表头：可拆分基本数量
    public static final String SEPARABLEBASEQTY = "separablebaseqty";
    //区段重组前工单表头：累计可拆分数量
    public static final String TOTALSEPARABLEQTY = "totalseparableqty";
    //区段重组前工单表头：累计可拆分基本数量
    public static final String TOTALSEPARABLEBASEQTY = "totalseparablebaseqty";
    //区段重组前工单表头：已拆分数量
    public static final String SEPARATEDQTY = "separatedqty";
    //区段重组前工单表头：已拆分基本数量
    public static final String SEPARATEDBASEQTY = "separatedbaseqty";
    //区段重组前工单拆分结果：工单号
    public static final String SPLITORDERNO = "splitorderno";
    //区段重组前工单拆分结果：工单号序号
    public static final String SPLITORDERSEQ = "splitorderseq";
    //区段重组前工单拆分结果：工单分录ID
    public static final String SPLITMFTORDERENTRYID = "splitmftorderentryid";
    //区段重组前工单拆分结果：单据类型
    public static final String SPLITBILLTYPE = "splitbilltype";
    //区段重组前工单拆分结果：业务类型
    public static final String SPLITBIZTYPE = "splitbiztype";
    //区段重组前工单拆分结果：交易类型
    public static final String SPLITTRANSACTIONTYPE = "splittransactiontype";
    //区段重组前工单拆分结果：物料
    public static final String SPLITMATERIAL = "splitmaterial";
    //区段重组前工单拆分结果：辅助属性信息
    public static final String AUXPROPERTY = "auxproperty";
    //区段重组前工单拆分结果：拆分原因
    public static final String SPLITREASON = "splitreason";
    //区段重组前工单拆分结果：单位
    public static final String SPLITUNIT = "splitunit";
    //区段重组前工单拆分结果：拆分数量
    public static final String SPLITQTY = "splitqty";
    //区段重组前工单拆分结果：拆分工序
    public static final String SPLITOPRNO = "splitoprno";
    //区段重组前工单拆分结果：成本组织
    public static final String SPLITCOSTORG = "splitcostorg";
    //区段重组前工单拆分结果：成本仓库
    public static final String SPLITCOSTWAREHOUSE = "splitcostwarehouse";
    //区段重组前工单拆分结果：成本仓位
    public static final String SPLITCOSTLOCATION = "splitcostlocation";
    //区段重组前工单拆分结果：成本批号
    public static final String SPLITCOSTMATERIAL = "splitcostmaterial";
    //区段重组前工单拆分结果：成本占比
    public static final String SPLITCOSTRATIO = "splitcostratio";
    //区段重组前工单拆分结果：基本单位
    public static final String SPLITBASEUNIT = "splitbaseunit";
    //区段重组前工单拆分结果：基本单位数量
    public static final String SPLITBASEQTY = "splitbaseqty";
    //区段重组前工单拆分结果：辅助单位
    public static final String SPLITAUXPTYUNIT = "splitauxptyunit";
    //区段重组前工单拆分结果：辅助数量
    public static final String SPLITAUXPTYQTY = "splitauxptyqty";
    //区段重组前工单拆分结果：单据生产部门
    public static final String SPLITPRODUCEDEPT = "splitproducedept";
    //区段重组前工单拆分结果：批号
    public static final String SPLITBATCHNO = "splitbatchno";
    //区段重组前工单拆分结果：制造版本号
    public static final String SPLITMANUVERSION = "splitmanuversion";
    /**
     * Carries the split prefix like its neighbours. Unlike SPLITBATCHNO, which pairs with BATCHNO,
     * it has no unprefixed "batchmode" key in this class.
     */
    public static final String SPLITBATCHMODE = "splitbatchmode";
    //区段重组前工单拆分结果：BOMid
    public static final String SPLITBOMID = "splitbomid";
    //区段重组前工单拆分结果：工艺路线
    public static final String SPLITPROCESSROUTE = "splitprocessroute";
    //区段重组前工单拆分结果：需求类型
    public static final String SPLITREQUIRETYPE = "splitrequiretype";
    //区段重组前工单拆分结果：项目任务WBS
    public static final String SPLITWBS = "splitwbs";
    //区段重组前工单拆分结果：项目
    public static final String SPLITBDPROJECT = "splitbdproject";
    //区段重组前工单拆分结果：跟踪号
    public static final String SPLITTRACKNUMBER = "splittracknumber";
    //区段重组前工单拆分结果：配置代码
    public static final String SPLITCONFIGUREDCODE = "splitconfiguredcode";
    //区段重组前工单拆分结果：工作中心
    public static final String SPLITWORKCENTER = "splitworkcenter";
    //区段重组前工单拆分结果：预计展开BOM时间
    public static final String SPLITEXPENDBOMTIME = "splitexpendbomtime";
    //区段重组前工单拆分结果：预计发料时间
    public static final String SPLITPLANPREPARETIME = "splitplanpreparetime";
    //区段重组前工单拆分结果：预计开工日期
    public static final String SPLITPLANBEGINTIME = "splitplanbegintime";
    //区段重组前工单拆分结果：预计完工日期
    public static final String SPLITPLANENDTIME = "splitplanendtime";
    //基础信息区域：入库部门
    public static final String INWARDEPT = "inwardept";
    //基础信息区域：线边仓
    public static final String WAREHOUSE = "warehouse";
    //基础信息区域：仓位
    public static final String LOCATION = "location";
    //区段重组后：组区段重组后工艺路线
    public static final String ENDRESTRUCROUTE = "endrestrucroute";
    //区段重组后：组区段重组后退料
    public static final String ENDRESTRUCRETURN = "endrestrucreturn";
    //区段重组后：组区段重组后补料
    public static final String ENDRESTRUCFEED = "endrestrucfeed";
    //区段重组前工单拆分结果：来源物料
    public static final String SPLITSOURCEMATERIAL = "splitsourcematerial";
    //区段重组后工艺路线分录：工艺路线来源类型
    public static final String ROUTESOURCETYPE = "routesourcetype";
    //区段重组后工艺路线分录：工序组号
    public static final String TOOPRPARENT = "tooprparent";
    //区段重组后工艺路线分录：工序组类型
    public static final String TOPROCESSSEQTYPE = "toprocessseqtype";
    //区段重组后工艺路线分录：工序编码
    public static final String TOOPRNO = "tooprno";
    //区段重组后工艺路线分录：作业名称
    public static final String TOOPROPERATION = "tooproperation";
    //区段重组后工艺路线分录：工序组名称
    public static final String TOPROCESSSEQNAME = "toprocessseqname";
    //区段重组后工艺路线分录：工序描述
    public static final String TOOPRDESCRIPTION = "tooprdescription";
    //区段重组后工艺路线分录：自动放单
    public static final String TOOPRNOUTIL = "tooprnoutil";
    //区段重组后工艺路线分录：生产组织
    public static final String PROCESSORG = "processorg";
    //区段重组后工艺路线分录：工作中心
    public static final String TOOPRWORKCENTER = "tooprworkcenter";
    //区段重组后工艺路线分录：生产车间
    public static final String TOOPRWORKSHOP = "tooprworkshop";
    //区段重组后工艺路线分录：加工类型
    public static final String TOMACHININGTYPE = "tomachiningtype";
    //区段重组后工艺路线分录：工序控制策略
    public static final String TOOPRCTRLSTRATEGY = "tooprctrlstrategy";
    //区段重组后工艺路线分录：是否首检
    public static final String TOINSPECTIONTYPE = "toinspectiontype";
    //区段重组/切换后退料：辅助属性
    public static final String RETAUXPROPERTYID = "retauxpropertyid";
    //区段重组/切换后退料：计划退料基本数量
    public static final String RETPLANRETURNBASEQTY = "retplanreturnbaseqty";
    //区段重组/切换后退料：来源
    public static final String RETTYPE = "rettype";
    //区段重组/切换后退料：用量类型
    public static final String RETQTYTYPE = "retqtytype";
    //区段重组/切换后退料：分子
    public static final String RETQTYNUMERATOR = "retqtynumerator";
    //区段重组/切换后退料：分母
    public static final String RETQTYDENOMINATOR = "retqtydenominator";
    //区段重组/切换后退料：损耗率(%)
    public static final String RETUSERATIO = "retuseratio";
    //区段重组/切换后退料：供料组织
    public static final String RETSUPPLYORGID = "retsupplyorgid";
    //区段重组/切换后退料：发料仓库
    public static final String RETWAREHOUSE = "retwarehouse";
    //区段重组/切换后退料：发料仓位
    public static final String RETLOCATION = "retlocation";
    //区段重组/切换后退料：项目
    public static final String RETBDPROJECT = "retbdproject";
    //区段重组/切换后退料：项目任务
    public static final String RETWBS = "retwbs";
    //区段重组/切换后退料：跟踪号
    public static final String RETTRACKNUMBER = "rettracknumber";
    //区段重组/切换后退料：配置代码
    public static final String RETCONFIGUREDCODE = "retconfiguredcode";
    //区段重组/切换后退料：制造工艺
    public static final String RETMANFTECH = "retmanftech";
    //区段重组/切换后退料：物料基本单位
    public static final String RETMATERIALUNITID = "retmaterialunitid";
    //区段重组/切换后退料：物料
    public static final String RETMFTMATERIAL = "retmftmaterial";
    //区段重组/切换后退料：退料原因
    public static final String RETREASON = "retreason";
    //区段重组/切换后退料：需求类型
    public static final String RETREQUIRETYPE = "retrequiretype";
    //区段重组/切换后补料：物料
    public static final String FEEDMFTMATERIAL = "feedmftmaterial";
    //区段重组/切换后补料：辅助属性
    public static final String FEEDAUXPROPERTYID = "feedauxpropertyid";
    //区段重组/切换后补料：物料基本单位
    public static final String FEEDMATERIALUNITID = "feedmaterialunitid";
    //区段重组/切换后补料：计划补料基本数量
    public static final String FEEDPLANFEEDBASEQTY = "feedplanfeedbaseqty";
    //区段重组/切换后补料：补料原因
    public static final String FEEDREASON = "feedreason";
    //区段重组/切换后补料：用量类型
    public static final String FEEDQTYTYPE = "feedqtytype";
    //区段重组/切换后补料：分子
    public static final String FEEDQTYNUMERATOR = "feedqtynumerator";
    //区段重组/切换后补料：分母
    public static final String FEEDQTYDENOMINATOR = "feedqtydenominator";
    //区段重组/切换后补料：损耗率(%)
    public static final String FEEDUSERATIO = "feeduseratio";
    //区段重组/切换后补料：供料组织
    public static final String FEEDSUPPLYORGID = "feedsupplyorgid";
    //区段重组/切换后补料：发料仓库
    public static final String FEEDWAREHOUSE = "feedwarehouse";
    //区段重组/切换后补料：发料仓位
    public static final String FEEDLOCATION = "feedlocation";
    //区段重组/切换后补料：需求类型
    public static final String FEEDREQUIRETYPE = "feedrequiretype";
    //区段重组/切换后补料：项目
    public static final String FEEDBDPROJECT = "feedbdproject";
    //区段重组/切换后补料：项目任务
    public static final String FEEDWBS = "feedwbs";
    //区段重组/切换后补料：跟踪号
    public static final String FEEDTRACKNUMBER = "feedtracknumber";
    //区段重组/切换后补料：配置代码
    public static final String FEEDCONFIGUREDCODE = "feedconfiguredcode";
    //区段重组/切换后补料：制造工艺
    public static final String FEEDMANFTECH = "feedmanftech";


}
