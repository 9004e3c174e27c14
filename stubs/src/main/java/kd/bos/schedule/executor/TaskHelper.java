// Stand-in for the platform's kd.bos.schedule.executor.TaskHelper: whether a task run was asked to stop.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskInfo;

public class TaskHelper {
    private TaskHelper() {
    }

    public static boolean isStop(String taskId) {
        TaskInfo task = ObjectFactory.get().getTaskDao().get(taskId);
        return task != null && task.isStopRequested();
    }
}
