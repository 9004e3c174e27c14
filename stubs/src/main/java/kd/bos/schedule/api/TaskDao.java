// Stand-in for the platform's kd.bos.schedule.api.TaskDao: access to the stored task runs.
package kd.bos.schedule.api;

public interface TaskDao {
    TaskInfo get(String taskId);

    void deleteTaskByScheduleId(String scheduleId);
}
