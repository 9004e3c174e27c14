// Stand-in for the platform's kd.bos.schedule.form.TaskClientProxy: the background tasks a user's client follows (in its
// task list, where a click runs the job's click handler), in memory.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, JobFormInfo> TASKS = new LinkedHashMap<>();
    private static final Map<String, IFormView> VIEWS = new LinkedHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new LinkedHashMap<>();

    private TaskClientProxy() {
    }

    public static synchronized void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        if (taskInfo != null) {
            TASKS.put(taskInfo.getId(), jobFormInfo == null ? new JobFormInfo() : jobFormInfo);
            VIEWS.put(taskInfo.getId(), view);
        }
    }

    public static synchronized boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    public static synchronized void setProgressPageId(String taskId, String pageId) {
        if (taskId != null) {
            PROGRESS_PAGES.put(taskId, pageId == null ? "" : pageId);
        }
    }

    /** The user stops the task: the client stops following it. */
    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        release(taskId);
    }

    /** The followed tasks, oldest first. */
    public static synchronized List<String> taskIds() {
        return new ArrayList<>(TASKS.keySet());
    }

    public static synchronized JobFormInfo getJobFormInfo(String taskId) {
        return TASKS.get(taskId);
    }

    public static synchronized IFormView getView(String taskId) {
        return VIEWS.get(taskId);
    }

    /** Forgets every followed task (a new run of the host). */
    public static synchronized void clear() {
        TASKS.clear();
        VIEWS.clear();
        PROGRESS_PAGES.clear();
    }

    static synchronized void release(String taskId) {
        TASKS.remove(taskId);
        VIEWS.remove(taskId);
        PROGRESS_PAGES.remove(taskId);
    }
}
