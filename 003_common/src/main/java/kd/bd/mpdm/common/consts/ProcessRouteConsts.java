/*
 * Holds string keys for a process route as public static final constants: header fields,
 * process-sequence and operation entries, page tabs, entity identifiers and a block of
 * parameter-setting keys. Nothing here runs; callers read the constants directly. Each constant
 * has a literal initializer, so Java inlines its value into every class that references it, and a
 * changed value reaches a caller only after that caller is recompiled. Several values repeat under
 * different names, so two constants can produce the same key text.
 */
package kd.bd.mpdm.common.consts;

/*
*工艺路线参数常量
 */
public class ProcessRouteConsts {
    private void ProcessRouteConsts(){}

    /**
     * Same text as FMM_PARAM_SET_NUMBER, and PRO_STATUS has the same text as FMM_PARAM_SET_STATUS;
     * each pair is declared separately, so editing one constant leaves the other unchanged.
     */
    public static final String PRO_NUMBER = "number";
    public static final String PRO_NAME = "name";
    public static final String PRO_STATUS = "status";
    public static final String PRO_VERSION = "version";
    /**
     * PRO_VERSION ("version") and PRO_ROUTEVERSION ("routeversion") are different strings, so one
     * cannot stand in for the other in a lookup.
     */
    public static final String PRO_ROUTEVERSION = "routeversion";
    public static final String PRO_CREATEORG = "createorg";
    public static final String PRO_PROCESSTYPE = "processtype";

    /**工艺路线替代参数*/
    public static final String PRO_REPLACE = "routereplace";//需要替代的工艺路线实体
    /**
     * Same value as FMM_PARAM_SET_REPLACE_ENTITY at the end of the class; the two are independent
     * literals, so both must be changed together to stay equal.
     */
    public static final String PRO_ROUTE_REPLACE_ENTITY = "routereplaceentity";//替代标识实体
    public static final String PRO_ROUTE_REPLACE_NUM = "routereplacenum";//替代工艺路线编号
    public static final String PRO_ROUTE_REPLACE_NAME = "routereplacename";//替代工艺路线名
    public static final String PRO_ROUTE_REPLACE_ID = "routereplaceid";//替代工艺路线ID
    /**
     * Go by the values here: PRO_ROUTEGROUP holds "group" while PRO_GROUP holds "materialgroup",
     * so the shorter name does not give the shorter key.
     */
    public static final String PRO_ROUTEGROUP = "group";//分组
    public static final String PRO_ISMAINPROCESS = "ismainprocess";//是否主工艺路线
    public static final String PRO_GROUP = "materialgroup";//物料分组
    public static final String PRO_MATERIAL = "material";//物料
    public static final String PRO_MATERIALNAME = "materialname";//物料简称
    public static final String PRO_MODEL = "model";
    public static final String PRO_UNIT = "unit";

    public static final String PRO_AUXPROPERTY = "auxproperty";//辅助属性
    public static final String PRO_BOMVERSION = "bomversion";//版本
    public static final String PRO_BOMTYPE = "bomtype";//类型
    public static final String PRO_ENTRYENTITY = "entryentity";
    /**
     * PRO_SEQ and PRO_SEQ1 differ only by the trailing digit; PRO_PROCESSNAME holds
     * "processseqname" and PRO_PROTYPE holds "processseqtype", so the constant names do not spell
     * out their values.
     */
    public static final String PRO_SEQ = "processseq";//工序组号
    public static final String PRO_SEQ1 = "processseq1";//工序组号
    public static final String PRO_PROCESSNAME = "processseqname";//工序组名称
    public static final String PRO_RELATION = "relation";//前置关系
    public static final String PRO_PROTYPE = "processseqtype";//工序组类型
    public static final String PRO_REFERENCE = "reference";//引用工序组
    public static final String PRO_OUTPUT = "output";
    public static final String PRO_INPUT = "input";
    public static final String PRO_WBS = "wbs";

    /**
     * PRO_PROENTRYENTITY holds "processentry", not a string built from its name, and the parent
     * keys run from "parent" through "parent5". Each suffix makes a separate string, so looking up
     * "parent" will not match a field keyed "parent3".
     */
    public static final String PRO_PROENTRYENTITY = "processentry";
    public static final String PRO_PROENTRYENTITY1 = "processentry1";
    public static final String PRO_PROENTRYPARENT = "parent";
    public static final String PRO_PROENTRYPARENT1 = "parent1";
    public static final String PRO_PROENTRYPARENT2 = "parent2";
    public static final String PRO_PROENTRYPARENT3 = "parent3";
    public static final String PRO_PROENTRYPARENT4 = "parent4";
    public static final String PRO_PROENTRYPARENT5 = "parent5";
    /**
     * Suffix sets differ between families: OPERATIONNO, OPERATION, OPERATIONDESC, WORKCENTER,
     * PRODUCTIONORG, PRODUCTIONWORKSHOP and OPRCTRLSTRATEGY each have plain plus 1 through 5,
     * while STORAGEPOINT has only 1, COLLABORATIVE, BOTTLEPROCEDURE and ISMILESTONEPROCESS only 3,
     * and MACHININGTYPE only 5.
     */
    public static final String PRO_OPERATIONNO = "operationno";//工序编码
    public static final String PRO_OPERATIONNO1= "operationno1";
    public static final String PRO_OPERATIONNO2= "operationno2";
    public static final String PRO_OPERATIONNO3= "operationno3";
    public static final String PRO_OPERATIONNO4= "operationno4";
    public static final String PRO_OPERATIONNO5= "operationno5";

    public static final String PRO_OPERATION = "operation";//工序
    public static final String PRO_OPERATION1 = "operation1";//工序
    public static final String PRO_OPERATION2 = "operation2";
    public static final String PRO_OPERATION3 = "operation3";//工序
    public static final String PRO_OPERATION4 = "operation4";
    public static final String PRO_OPERATION5 = "operation5";//工序
    public static final String PRO_OPERATIONDESC = "operationdesc";//工序描述
    public static final String PRO_OPERATIONDESC1 = "operationdesc1";
    public static final String PRO_OPERATIONDESC2 = "operationdesc2";
    public static final String PRO_OPERATIONDESC3 = "operationdesc3";
    public static final String PRO_OPERATIONDESC4 = "operationdesc4";
    public static final String PRO_OPERATIONDESC5 = "operationdesc5";
    public static final String PRO_STORAGEPOINT = "storagepoint";//入库点
    public static final String PRO_STORAGEPOINT1 = "storagepoint1";//入库点
    public static final String PRO_COLLABORATIVE = "collaborative";
    public static final String  PRO_COLLABORATIVE3= "collaborative3";
    public static final String PRO_BOTTLEPROCEDURE = "bottleprocedure";//瓶颈工序
    public static final String PRO_BOTTLEPROCEDURE3 = "bottleprocedure3";
    public static final String PRO_ISMILESTONEPROCESS = "ismilestoneprocess";//是否是里程碑工序
    public static final String PRO_ISMILESTONEPROCESS3 = "ismilestoneprocess3";//是否是里程碑工序
    public static final String PRO_MACHININGTYPE = "machiningtype";//加工类型
    public static final String PRO_MACHININGTYPE5 = "machiningtype5";
    public static final String PRO_SETTLEMENTCOEFFICIENT = "settlementcoefficient";//结算系数
    public static final String PRO_WORKCENTER = "workcenter";//工作中心
    public static final String PRO_WORKCENTER1 = "workcenter1";
    public static final String PRO_WORKCENTER2 = "workcenter2";
    public static final String PRO_WORKCENTER3 = "workcenter3";
    public static final String PRO_WORKCENTER4 = "workcenter4";//工作中心
    public static final String PRO_WORKCENTER5 = "workcenter5";//工作中心
    public static final String PRO_PRODUCTIONORG = "productionorg";//生产组织
    public static final String PRO_PRODUCTIONORG1 = "productionorg1";//生产组织
    public static final String PRO_PRODUCTIONORG2 = "productionorg2";
    public static final String PRO_PRODUCTIONORG3 = "productionorg3";
    public static final String PRO_PRODUCTIONORG4 = "productionorg4";//生产组织
    public static final String PRO_PRODUCTIONORG5 = "productionorg5";//生产组织
    public static final String PRO_PRODUCTIONWORKSHOP = "productionworkshop";//生产车间
    public static final String PRO_PRODUCTIONWORKSHOP1 = "productionworkshop1";//生产车间
    public static final String PRO_PRODUCTIONWORKSHOP2 = "productionworkshop2";
    public static final String PRO_PRODUCTIONWORKSHOP3 = "productionworkshop3";
    public static final String PRO_PRODUCTIONWORKSHOP4 = "productionworkshop4";
    public static final String PRO_PRODUCTIONWORKSHOP5 = "productionworkshop5";
    public static final String PRO_OPRCTRLSTRATEGY = "oprctrlstrategy";//工序控制策略
    public static final String PRO_OPRCTRLSTRATEGY1 = "oprctrlstrategy1";//工序控制策略
    public static final String PRO_OPRCTRLSTRATEGY2 = "oprctrlstrategy2";
    public static final String PRO_OPRCTRLSTRATEGY3 = "oprctrlstrategy3";
    public static final String PRO_OPRCTRLSTRATEGY4 = "oprctrlstrategy4";
    public static final String PRO_OPRCTRLSTRATEGY5 = "oprctrlstrategy5";

    /**
     * This block drops the PRO_ prefix but keeps the plain/3-suffix pairing, for example
     * "standardhours" and "standardhours3"; match fields by the values exactly as written.
     */
    public static final String PROCESSGROUP3  = "processgroup3";
    public static final String PROFESSIONA3 = "professiona3";
    public static final String PROCESSGROUP = "processgroup";//制程分组
    public static final String PROFESSIONA = "professiona";//制程专业
    public static final String STANDARDHOURS3 = "standardhours3";//标准工时
    public static final String CUSTOMHOURS3 = "customhours3";//定制工时
    public static final String STANDARDHOURS = "standardhours";//标准工时
    public static final String CUSTOMHOURS = "customhours";//定制工时
    public static final String WORKSTATION3 ="workstation3";
    public static final String WORKSTATION ="workstation";

    /**
     * Each of the five purchasing and supplier keys here has one variant, always suffixed 5, the
     * same suffix used by PRO_MACHININGTYPE5 and PRO_TAXRATE5.
     */
    public static final String PRO_PURCHASEORG = "purchaseorg";
    public static final String PRO_PURCHASEORG5 = "purchaseorg5";
    public static final String PRO_PURCHASEGROUP = "purchasegroup";
    public static final String PRO_PURCHASEGROUP5 = "purchasegroup5";
    public static final String PRO_PURCHASEPERSON = "purchaseperson";
    public static final String PRO_PURCHASEPERSON5 = "purchaseperson5";
    public static final String PRO_PURCHASER = "purchaser";
    public static final String PRO_PURCHASER5 = "purchaser5";
    public static final String PRO_SUPPLIER = "supplier";
    public static final String PRO_SUPPLIER5 = "supplier5";

    public static final String PRO_REMARK = "remark";//备注
    public static final String PRO_REMARK1 = "remark1";
    public static final String PRO_ROW1 = "row1";
    public static final String PRO_ROW2 = "row2";
    public static final String PRO_ROW3 = "row3";


    /**
     * From here through PRO_OVERLAPUNIT1 every key has exactly one variant, its value with a
     * trailing 1, such as "upperratio" and "upperratio1" or "overlapqty" and "overlapqty1".
     */
    public static final String PRO_UPPERRATIO = "upperratio";
    public static final String PRO_UPPERRATIO1 = "upperratio1";
    public static final String PRO_FLOORRATIO = "floorratio";
    public static final String PRO_FLOORRATIO1 = "floorratio1";
    public static final String PRO_HEADQTY = "headqty";
    public static final String PRO_HEADQTY1 = "headqty1";
    public static final String PRO_HEADUNIT = "headunit";
    public static final String PRO_HEADUNIT1 = "headunit1";
    public static final String PRO_OPERATIONQTY = "operationqty";
    public static final String PRO_OPERATIONQTY1 = "operationqty1";
    public static final String PRO_OPERATIONUNIT = "operationunit";
    public static final String PRO_OPERATIONUNIT1 = "operationunit1";
    public static final String PRO_BASEBATCHQTY  = "basebatchqty";
    public static final String PRO_BASEBATCHQTY1 = "basebatchqty1";
    public static final String PRO_ISSPLIT = "issplit";
    public static final String PRO_ISSPLIT1 = "issplit1";
    public static final String PRO_SPLITQTY = "splitqty";
    public static final String PRO_SPLITQTY1 = "splitqty1";
    public static final String PRO_MINWORKTIME = "minworktime";
    public static final String PRO_MINWORKTIME1 = "minworktime1";
    public static final String PRO_TIMEUNIT = "timeunit";
    public static final String PRO_TIMEUNIT1 = "timeunit1";
    public static final String PRO_ISPROCESSOVERLAP = "isprocessoverlap";
    public static final String PRO_ISPROCESSOVERLAP1 = "isprocessoverlap1";
    public static final String PRO_MINOVERLAPTIME = "minoverlaptime";
    public static final String PRO_MINOVERLAPTIME1 = "minoverlaptime1";
    public static final String PRO_OVERLAPTIMEUNIT = "overlaptimeunit";
    public static final String PRO_OVERLAPTIMEUNIT1 = "overlaptimeunit1";
    public static final String PRO_OVERLAPQTY = "overlapqty";
    public static final String PRO_OVERLAPQTY1 = "overlapqty1";
    public static final String PRO_OVERLAPUNIT = "overlapunit";
    public static final String PRO_OVERLAPUNIT1 = "overlapunit1";
    public static final String PRO_SUBENTRYENTITY = "subentryentity";

    public static final String PRO_RESOURCE = "resource";//资源
    public static final String PRO_ACTENTRYENTITY = "actentryentity";
    public static final String PRO_PROCESSSTAGE = "processstage";
    public static final String PRO_BASEQTY = "baseqty";
    /**
     * Page-tab keys; PRO_OUTSOURCEPAGE holds "outsourcingpage" rather than a value matching its
     * name, and PRO_SCHEPAGE holds "schepage".
     */
    public static final String PRO_OPERATIONPAGE = "operationpage";// 工序页签
    public static final String PRO_DETAILPAGE = "detailpage";
    public static final String PRO_SCHEPAGE="schepage";
    public static final String PRO_ACTIVITYPAGE = "activitypage";
    public static final String PRO_OUTSOURCEPAGE = "outsourcingpage";
    public static final String PRO_ACTIVITY ="activity";
    /**
     * PRO_STANDARDFORMULA has only a 1-suffixed variant, while PRO_TAXRATE5 has no plain form
     * among these constants.
     */
    public static final String PRO_STANDARDFORMULA ="standardformula";
    public static final String PRO_STANDARDFORMULA1 ="standardformula1";
    public static final String PRO_TAXRATE5 ="taxrate5";

    public static final String PRO_CHECKTYPE ="checktype";//检查类型
    public static final String PRO_CHECKTYPE3 ="checktype3";
    public static final String PRO_FIRSTCHECK ="firstcheck";//首检
    public static final String PRO_FIRSTCHECK3 ="firstcheck3";//首检

    public static final String PRO_PAGEENTITY = "pageentity";
    /**
     * The page sequence key has three forms, plain, 1 and 3, each a separate string.
     */
    public static final String PRO_PAGESEQ = "pageseq";
    public static final String PRO_PAGESEQ3 = "pageseq3";
    public static final String PRO_PAGESEQ1 = "pageseq1";
    /**
     * PRO_VERSIONID3 holds "versionid3", but PRO_VERSIONID1 holds "versionid" with no digit, so
     * the suffix on the constant name does not appear in its value; match fields by the value.
     */
    public static final String PRO_VERSIONID3= "versionid3";
    public static final String PRO_VERSIONID1= "versionid";
    public static final String PRO_PAGESUMHOURS = "pagesumhours";
    public static final String PRO_PAGEPARENT = "pageparent";


    public static final String PRO_WORKCARDNO = "workcardno";//父流水单号
    public static final String PRO_VORG = "vorg";//生产组织
    public static final String PRO_VCREATEORG = "vcreateorg";//创建组织（翻译）

    public static final String VIEWPHOTO = "viewphoto";//查看照片
    public static final String MPDM_PHOTOSELECT = "mpdm_photoselect";//照片存储父实体编号
    public static final String ANALYSIS = "analysis";//数据分析
    /**
     * FASTPHOTO_ENTITY's value is this one with "_h" appended; the two are separate identifiers
     * and neither is derived from the other at run time.
     */
    public static final String DATA_ENTITY = "mpdm_mrocardroute";
    public static final String FASTPHOTO_ENTITY = "mpdm_mrocardroute_h";//快速拍照表单
    public static final String ENTITY_ECOROUTE = "pdm_ecoroute";
    public static final String ENTITY_ROUTE = "pdm_route";
    public static final String ENTITY_PDM_BOM_ECO = "pdm_bom_eco";
    /**
     * The valid-date, invalid-date and ECN keys each come in exactly two forms, plain and
     * 3-suffixed.
     */
    public static final String PRO_ENTRYVALIDDATE = "entryvaliddate";
    public static final String PRO_ENTRYVALIDDATE3 = "entryvaliddate3";
    public static final String PRO_ENTRYINVALIDDATE = "entryinvaliddate";
    public static final String PRO_ENTRYINVALIDDATE3 = "entryinvaliddate3";
    public static final String PRO_ENTRYECNNO = "entryecnno";
    public static final String PRO_ENTRYECNNO3 = "entryecnno3";

    /**
     * Parameter-setting keys; apart from the two values shared with PRO_NUMBER and PRO_STATUS,
     * they do not overlap any key above, and ORG ("org") and MULORG ("mulorg") are distinct
     * strings.
     */
    public static final String FMM_PARAM_SET_ORG   = "org";
    public static final String FMM_PARAM_SET_MULORG   = "mulorg";
    public static final String FMM_PARAM_SET_ENTITYID = "entityid";
    public static final String FMM_PARAM_SET_NUMBER  = "number";
    public static final String FMM_PARAM_SET_VALUE   = "value";
    public static final String FMM_PARAM_SET_STATUS  = "status";
    public static final String FMM_PARAM_SET_ENABLE  = "enable";

    //参数设置 - 替代关系单据标识实体名称 - 工艺路线替代关系处理
    public static final String FMM_PARAM_SET_REPLACE_ENTITY = "routereplaceentity";

}
