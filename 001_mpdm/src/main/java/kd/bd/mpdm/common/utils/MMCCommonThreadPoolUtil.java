/*
 * Gives one thread pool shared by the whole process, created when the class loads, and the task
 * type name that work is submitted under.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.unifiedthreadpool.api.ThreadExecutorService;

/**
 * 甘特图后台任务共用的统一线程池
 */
public class MMCCommonThreadPoolUtil {

    /**
     * Static and built once, so every caller gets the same executor.
     */
    private static final ThreadExecutorService THREAD_EXECUTOR_SERVICE = new ThreadExecutorService();

    private MMCCommonThreadPoolUtil() {
    }

    public static ThreadExecutorService getThreadExecutorService() {
        return THREAD_EXECUTOR_SERVICE;
    }

    /**
     * 线程池任务类型
     */
    public enum TaskTypeEnum {
        PMC_TASK("pmc-task");

        private final String taskTypeName;

        TaskTypeEnum(String taskTypeName) {
            this.taskTypeName = taskTypeName;
        }

        public String getTaskTypeName() {
            return taskTypeName;
        }
    }
}
