// Stand-in for the platform's kd.bos.schedule.form.TaskClientProxy: the background tasks a user's client follows, in memory.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    private TaskClientProxy() {
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        if (taskInfo != null) {
            TASKS.put(taskInfo.getId(), jobFormInfo == null ? new JobFormInfo() : jobFormInfo);
        }
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    /** The click handler set for a followed task, or null. */
    public static JobFormInfo getJobFormInfo(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId != null) {
            PROGRESS_PAGES.put(taskId, pageId == null ? "" : pageId);
        }
    }

    /** The user leaves the task: the client stops following it. */
    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        release(taskId);
    }

    static void release(String taskId) {
        if (taskId != null) {
            TASKS.remove(taskId);
            PROGRESS_PAGES.remove(taskId);
        }
    }
}
