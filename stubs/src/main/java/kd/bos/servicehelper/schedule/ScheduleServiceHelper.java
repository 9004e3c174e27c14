// Stand-in for the platform's kd.bos.servicehelper.schedule.ScheduleServiceHelper: dispatches a job (run at once in this
// process), reads a run's state and asks a run to stop.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;

public class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo jobInfo) {
        return JobClient.dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return ObjectFactory.get().getTaskDao().get(taskId);
    }

    public static void stopTask(String taskId) {
        TaskInfo task = queryTask(taskId);
        if (task != null) {
            task.setStopRequested(true);
        }
    }
}
