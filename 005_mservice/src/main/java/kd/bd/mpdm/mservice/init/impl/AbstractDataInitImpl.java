/*
 * Runs a data-initialisation step either inline or on a background task. Inline, any exception
 * from execInit reaches the caller and nothing is written here. In thread mode the task catches
 * any exception, logs it and writes the end status to the config row. The row gets C with "ok" or
 * D with a trace cut to 240 characters, plus the end time and a run count raised by one.
 */
package kd.bd.mpdm.mservice.init.impl;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

/**
 * 数据初始化插件基类：MpdmDataInitExecTask 按配置（mpdm_datainitconfig）的 plugin 创建子类并调用 startInit，
 * 子类在 execInit 中完成具体的初始化，失败时抛出异常。
 * <p>
 * 非线程模式下直接执行，结束状态由任务写回；线程模式下在后台线程执行，任务不写结束状态，由这里在执行完后写回（执行次数加一）。
 */
public abstract class AbstractDataInitImpl {
    private static final Log logger = LogFactory.getLog(AbstractDataInitImpl.class);
    /**
     * The count is raised inside the SQL, so the row is updated without first reading its current
     * value.
     */
    private static final String UPDATESQL_END_STATUS = " update t_mpdm_datainitconfig set fexecstatus = ?,fexecendtime = ?,fexecresult = ?,fexeccount = fexeccount + 1 where fid = ?";

    public void startInit(Long configId, boolean isThreadMode) {
        if (!isThreadMode) {
            execInit(configId);
            return;
        }
        ThreadPools.executeOnce("mpdm-datainit-" + configId, () -> {
            // These defaults stay unless execInit throws, so a run with no exception is recorded
            // as C and "ok".
            String status = "C";
            String result = "ok";
            try {
                execInit(configId);
            } catch (Exception ex) {
                logger.error(ex);
                status = "D";
                result = ExceptionUtils.getExceptionStackTraceMessage(ex);
                // A 300-character trace keeps only its first 240 characters; a null message is
                // written as null.
                if (result != null && result.length() > 240) {
                    result = result.substring(0, 240);
                }
            }
            // This runs after execInit on both success and failure, so every threaded run updates
            // its config row.
            DB.execute(new DBRoute("scm"), UPDATESQL_END_STATUS, new Object[] { status, new Date(), result, configId });
        });
    }

    public abstract void execInit(Long configId);
}
