/*
 * Migrates permission grants during a platform upgrade. After the upgrade SQL has run, the single
 * hook method builds a fixed table of old-to-new permission item mappings, hands the whole table
 * to AppendPermBySureAppEntPermItemUtil.upgrade in one call, and turns the outcome into an
 * UpgradeResult. The result always carries the warning level. Success is reported only when the
 * returned PermResult is OK. A failed result or any exception yields an unsuccessful result with
 * error info, and an exception is also logged with its stack trace.
 */
package kd.bd.mpdm.mservice.upgrade.permission;

import java.util.Arrays;
import java.util.List;

import kd.bd.mpdm.common.consts.MmcPermItemConst;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * Implements the upgrade-service contract by overriding only the hook that runs after SQL
 * execution; apart from the static logger it keeps no state between invocations.
 */
public class PermissionItemUpgradeService implements IUpgradeService {
    /**
     * Shared by all instances and used only in the exception branch to record the failure with its
     * stack trace.
     */
    private static final Log logger = LogFactory.getLog(PermissionItemUpgradeService.class);

    /**
     * The version, iteration, database key and SQL file name parameters do not influence the
     * result: the same mapping table is submitted on every call.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbkey, java.lang.String sqlFileName) {
        // Each row has seven elements: source app, source form and source permission item, then
        // target app, target form and target permission item, then a null. Rows sharing a source
        // fan one old item out to several targets; for example, the generate item of
        // im_mdc_backflushform maps to five forms. Rows whose source and target form match pair
        // two items on the same form. The mpdm_transactproduct rows repeat one form and item pair
        // under four different apps. Arrays.asList returns a fixed-size list, so new rows are
        // added as array literals here.
        final List<Object[]> old2NewPermMapList = Arrays.asList(new Object[][]{
                // 指令制单权限迁移到生产领料单
                { MmcPermItemConst.APP_IM , "im_mdc_backflushform", MmcPermItemConst.ITEM_GENERATE,
                        MmcPermItemConst.APP_IM , "im_mdc_mftmanuinbill", MmcPermItemConst.ITEM_BACK_FLUSH, null },
                // 指令制单权限迁移到生产退料单
                { MmcPermItemConst.APP_IM , "im_mdc_backflushform", MmcPermItemConst.ITEM_GENERATE,
                        MmcPermItemConst.APP_IM , "im_mdc_mftreturnbill", MmcPermItemConst.ITEM_BACK_FLUSH, null },
                // 指令制单权限迁移到生产汇报单
                { MmcPermItemConst.APP_IM , "im_mdc_backflushform", MmcPermItemConst.ITEM_GENERATE,
                        MmcPermItemConst.APP_POM , "pom_mftorderreport", MmcPermItemConst.ITEM_BACK_FLUSH, null },
                // 指令制单权限迁移到车间汇报
                { MmcPermItemConst.APP_IM , "im_mdc_backflushform", MmcPermItemConst.ITEM_GENERATE,
                        MmcPermItemConst.APP_SFC , "sfc_processreportbill", MmcPermItemConst.ITEM_BACK_FLUSH, null },
                // 指令制单权限迁移到生产工艺
                { MmcPermItemConst.APP_IM , "im_mdc_backflushform", MmcPermItemConst.ITEM_GENERATE,
                        MmcPermItemConst.APP_SFC , "sfc_manftech", MmcPermItemConst.ITEM_BACK_FLUSH, null },
                // 失效指令制单权限迁移到生产工艺
                { MmcPermItemConst.APP_IM , "im_mdc_backflushform", MmcPermItemConst.ITEM_UN_BACK_FLUSH,
                        MmcPermItemConst.APP_SFC , "sfc_manftech", MmcPermItemConst.ITEM_UN_BACK_FLUSH, null },
                // 指令制单（工艺路线）权限迁移到生产领料单
                { MmcPermItemConst.APP_IM , "im_mdc_propbackflushform", MmcPermItemConst.ITEM_GENERATE,
                        MmcPermItemConst.APP_IM , "im_mdc_mftmanuinbill", MmcPermItemConst.ITEM_BACK_FLUSH, null },
                // 指令制单（工艺路线）权限迁移到生产退料单
                { MmcPermItemConst.APP_IM , "im_mdc_propbackflushform", MmcPermItemConst.ITEM_GENERATE,
                        MmcPermItemConst.APP_IM , "im_mdc_mftreturnbill", MmcPermItemConst.ITEM_BACK_FLUSH, null },
                // 指令制单（工艺路线）-》生产汇报单-回冲
                { MmcPermItemConst.APP_IM , "im_mdc_propbackflushform", MmcPermItemConst.ITEM_GENERATE,
                        MmcPermItemConst.APP_PROP , "prop_mftorderreport", MmcPermItemConst.ITEM_BACK_FLUSH, null },
                // 指令制单（工艺路线）-》车间汇报-回冲
                { MmcPermItemConst.APP_IM , "im_mdc_propbackflushform", MmcPermItemConst.ITEM_GENERATE,
                        MmcPermItemConst.APP_PROP , "prop_processreportbill", MmcPermItemConst.ITEM_BACK_FLUSH, null },

                // 生产领料单-生产领料单
                { MmcPermItemConst.APP_IM , "im_mdc_mftmanuinbill", "4715a0df000000ac",
                        MmcPermItemConst.APP_IM , "im_mdc_mftmanuinbill", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null },
                // 生产退料单-生产退料单
                { MmcPermItemConst.APP_IM , "im_mdc_mftreturnbill", "4715a0df000000ac",
                        MmcPermItemConst.APP_IM , "im_mdc_mftreturnbill", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null },
                // 生产汇报单（工艺路线）-生产汇报单
                { MmcPermItemConst.APP_PROP , "prop_mftorderreport", "4715a0df000000ac",
                        MmcPermItemConst.APP_PROP , "prop_mftorderreport", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null },
                // 车间汇报单（工艺路线）-车间汇报单
                { MmcPermItemConst.APP_PROP , "prop_processreportbill", "4715a0df000000ac",
                        MmcPermItemConst.APP_PROP , "prop_processreportbill", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null },
                // 生产汇报单-生产汇报单
                { MmcPermItemConst.APP_POM , "pom_mftorderreport", "4715a0df000000ac",
                        MmcPermItemConst.APP_POM , "pom_mftorderreport", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null },
                // 工序汇报单-工序汇报单
                { MmcPermItemConst.APP_SFC , "sfc_processreportbill", "4715a0df000000ac",
                        MmcPermItemConst.APP_SFC , "sfc_processreportbill", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null },
                // 生产订单-生产订单【重算累计量】
                { MmcPermItemConst.APP_POM , "pom_mftorder", "47150e89000000ac", MmcPermItemConst.APP_POM ,
                        "pom_mftorder", MmcPermItemConst.ITEM_MRP_CPS, null },
                // 生产订单-生产订单【计划单确认】
                { MmcPermItemConst.APP_POM , "pom_mftorder", "4715a0df000000ac", MmcPermItemConst.APP_POM ,
                        "pom_mftorder", MmcPermItemConst.ITEM_PLAN_CONFIRM, null },
                // 生产订单-生产订单【修改下达日期】
                { MmcPermItemConst.APP_POM , "pom_mftorder", "4715a0df000000ac", MmcPermItemConst.APP_POM ,
                        "pom_mftorder", MmcPermItemConst.ITEM_MOD_TRANSMIT_TIME, null },
                // 生产订单-生产订单【修改关闭日期】
                { MmcPermItemConst.APP_POM , "pom_mftorder", "4715a0df000000ac", MmcPermItemConst.APP_POM ,
                        "pom_mftorder", MmcPermItemConst.ITEM_MOD_CLOSE_TIME, null },
                // 生产订单（工艺路线）-生产订单【计划单确认】
                { MmcPermItemConst.APP_PROP , "prop_mftorder", "4715a0df000000ac", MmcPermItemConst.APP_PROP ,
                        "prop_mftorder", MmcPermItemConst.ITEM_PLAN_CONFIRM, null },
                // 生产订单（工艺路线）-生产订单【修改下达日期】
                { MmcPermItemConst.APP_PROP , "prop_mftorder", "4715a0df000000ac", MmcPermItemConst.APP_PROP ,
                        "prop_mftorder", MmcPermItemConst.ITEM_MOD_TRANSMIT_TIME, null },
                // 生产订单（工艺路线）-生产订单【修改关闭日期】
                { MmcPermItemConst.APP_PROP , "prop_mftorder", "4715a0df000000ac", MmcPermItemConst.APP_PROP ,
                        "prop_mftorder", MmcPermItemConst.ITEM_MOD_CLOSE_TIME, null },
                // 生产订单（工艺路线）-生产订单【修改确认计划下达日期】
                { MmcPermItemConst.APP_PROP , "prop_mftorder", "4715a0df000000ac", MmcPermItemConst.APP_PROP ,
                        "prop_mftorder", MmcPermItemConst.ITEM_MOD_BOOK_DATE_POM, null },
                { MmcPermItemConst.APP_POM , "pom_xmftstock", "4715a0df000000ac", MmcPermItemConst.APP_POM ,
                        "pom_xmftstock", "47156aff000000ac", null },
                // 生产业务类型-生产业务类型【设置默认】
                { MmcPermItemConst.APP_MPDM , "mpdm_transactproduct", "4715a0df000000ac", MmcPermItemConst.APP_MPDM ,
                        "mpdm_transactproduct", MmcPermItemConst.ITEM_SET_DEFAULT, null },
                // 生产业务类型-生产业务类型【设置默认】
                { MmcPermItemConst.APP_FMM , "mpdm_transactproduct", "4715a0df000000ac", MmcPermItemConst.APP_FMM ,
                        "mpdm_transactproduct", MmcPermItemConst.ITEM_SET_DEFAULT, null },
                // 生产业务类型-生产业务类型【设置默认】
                { MmcPermItemConst.APP_PROP , "mpdm_transactproduct", "4715a0df000000ac", MmcPermItemConst.APP_PROP ,
                        "mpdm_transactproduct", MmcPermItemConst.ITEM_SET_DEFAULT, null },
                // 生产业务类型-生产业务类型【设置默认】
                { MmcPermItemConst.APP_OM , "mpdm_transactproduct", "4715a0df000000ac", MmcPermItemConst.APP_OM ,
                        "mpdm_transactproduct", MmcPermItemConst.ITEM_SET_DEFAULT, null }
    });
        // Built before the try so both the normal path and the catch block fill in and return the
        // same object.
        UpgradeResult result = new UpgradeResult();
        // No other line changes this level, so it stays warning whether the upgrade succeeds,
        // fails or throws.
        result.setEl("warning");
        // The utility call sits inside this try, so any exception it raises becomes a failed
        // result instead of propagating out of the hook.
        try {
            result.setLog("Permission item upgrade service starts." );
            // Passed to the utility; its content becomes the error info only when the returned
            // result is not OK.
            StringBuilder pProcessInfo = new StringBuilder();
            // The whole table goes through in one call, so from this method's view a single isOk
            // check decides success for all mappings together.
            PermResult upgradeResult = AppendPermBySureAppEntPermItemUtil.upgrade(old2NewPermMapList, pProcessInfo);
            if(upgradeResult.isOk()){
                // On success the log keeps the start message set above, and no error info is set.
                result.setSuccess(true);
            } else{
                // On failure the collected process text becomes the error info, and the log is
                // replaced with the finish message.
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
                result.setLog("Permission item upgrade service finish.");
            }
        } catch(Exception e){
            // The exception message goes to the error info and the full stack trace to the log,
            // and the method still returns normally with success set false.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            final String errorInfo = "An exception occurred in the permission item upgrade service." ;
            logger.error(errorInfo + ExceptionUtils.getExceptionStackTraceMessage(e), e);
        }
        // Success is true only when the utility returned an OK result; both other paths set it
        // false.
        return result;
    }
}
