/*
 * Keys used when kitting calculation parameters are passed around. Mixed-case strings such as
 * "planId", "idEntryidValues", "updateParams", "caculateLogId" and "logId" sit alongside lowercase
 * entry and field keys of the parameter configuration, such as "scentryentity" and
 * "stocksetupentry". Map and field keys are case-sensitive, so each value must be used exactly as
 * spelled, including "Id" and "Log".
 */
package kd.bd.mpdm.common.kitting.consts;

/**
 * 齐套分析参数配置
 */
public class KittingCalculateParameterConsts {

    public static final String PLANID = "planId";
    public static final String ENTITY = "entity";
    public static final String IDENTRYIDVALUES = "idEntryidValues";
    public static final String UPDATEPARAMS = "updateParams";
    public static final String SCENTRYENTITY = "scentryentity"; //资源锁定
    public static final String RESOURCEREGISTERS = "resourceregisters"; //分配比例
    public static final String ENTRYISSCMRPOPERAT = "entryisscmrpoperat"; //物料加工方案
    public static final String ORGENTRYENTITY = "orgentryentity";
    public static final String ID = "Id";
    public static final String ENTRYINVSTRATEGY = "entryinvstrategy";//库存分配策略
    public static final String ENTRYENTITY2 = "entryentity2";
    /**
     * STOCKTYPE1 differs from STOCKTYPE only by the trailing digit, so the two name separate
     * fields.
     */
    public static final String STOCKTYPE1 = "stocktype1";
    public static final String STOCKSTYPEENTITY = "stockstypeentity";
    public static final String STOCKTYPE = "stocktype";
    public static final String STOCKSETUPENTRY = "stocksetupentry";
    public static final String STOCKORG = "stockorg";
    public static final String STOCKNUMBER = "stocknumber";
    public static final String STOCKINDEX = "stockindex";
    public static final String SUPPLYPRIORITY = "supplypriority";
    /**
     * CACULATELOGID holds "caculateLogId" while CACULATELOGSTATUS holds "calculatestatus"; each
     * must be matched exactly as written.
     */
    public static final String CACULATELOGID = "caculateLogId";
    public static final String CACULATELOGSTATUS = "calculatestatus";
    public static final String NUMBER = "number";
    public static final String CREATETIME = "createtime";
    public static final String STARTDATE = "startdate";
    public static final String SUCCESS = "success";
    public static final String CALCULATEPRO="calculatepro";
    public static final String LOG="Log";
    public static final String LOGID="logId";

}
