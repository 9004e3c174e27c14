/*
 * Reports the progress of a long-running scheduled task by writing status and progress through the
 * scheduler's task DAO. The expected order is hasBeginning (status BEGIN, progress 0), hasRunning
 * as work advances, then hasComplete or hasError, both of which set progress to 100. Each call
 * fetches the DAO again from ScheduleService.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.server.ScheduleService;

/**
 * 大任务进度条帮助类
 */
public class BigTaskProcessHelper{

    private static ObjectFactory getObjectFactory() {
        return ScheduleService.getInstance().getObjectFactory();
    }

    /**
     * 失败结束
     *
     * @param taskId
     */
    public static void hasError(String taskId, String errorMsg) {
        // The cast assumes the factory returns a DbTaskDAO; any other implementation raises
        // ClassCastException.
        DbTaskDAO taskDao = (DbTaskDAO) getObjectFactory().getTaskDao();
        taskDao.updateProgress(taskId,100, errorMsg, null);
        taskDao.updateStatus(taskId,"FAILED");
        ErrorCode ec = new ErrorCode("TASK_FALIDED",errorMsg);
        // Throws after recording the failure, so code following a hasError call never runs.
        throw new KDException(ec, new Object[0]);
    }

    /**
     * 成功结束
     *
     * @param taskId
     */
    public static void hasComplete(String taskId,String msg) {
        DbTaskDAO taskDao = (DbTaskDAO) getObjectFactory().getTaskDao();
        taskDao.updateProgress(taskId,100, msg, null);
        taskDao.updateStatus(taskId,"COMPLETED");
    }


    /**
     * 正在执行中
     *
     * @param taskId
     */
    public static void hasRunning(String taskId,int progress,String msg) {
        DbTaskDAO taskDao = (DbTaskDAO) getObjectFactory().getTaskDao();
        taskDao.updateProgress(taskId,progress, msg, null);
        // Stamps the runtime with the current time on each progress update.
        taskDao.updateRuntime(taskId,System.currentTimeMillis());
    }

    /**
     * 开始
     *
     * @param taskId
     */
    public static void hasBeginning(String taskId,String msg) {
        DbTaskDAO taskDao = (DbTaskDAO) getObjectFactory().getTaskDao();
        taskDao.updateStatus(taskId,"BEGIN");
        taskDao.updateProgress(taskId,0, msg, null);
    }
}
