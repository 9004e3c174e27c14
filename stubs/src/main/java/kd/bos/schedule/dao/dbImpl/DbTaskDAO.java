// Stand-in for the platform's kd.bos.schedule.dao.dbImpl.DbTaskDAO: the task runs, kept in a map of this process.
package kd.bos.schedule.dao.dbImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;

public class DbTaskDAO implements TaskDao {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public TaskInfo get(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public void add(TaskInfo task) {
        TASKS.put(task.getId(), task);
    }

    public void updateStatus(String taskId, String status) {
        TaskInfo task = get(taskId);
        if (task != null) {
            task.setStatus(status);
        }
    }

    public void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        TaskInfo task = get(taskId);
        if (task != null) {
            task.setProgress(progress);
            task.setDesc(desc);
        }
    }

    public void updateRuntime(String taskId, long runTime) {
        TaskInfo task = get(taskId);
        if (task != null) {
            task.setRunTime(runTime);
        }
    }

    public void deleteTaskByScheduleId(String scheduleId) {
        TASKS.values().removeIf(task -> scheduleId != null && scheduleId.equals(task.getScheduleId()));
    }
}
