// Stand-in for the platform's kd.bos.schedule.form.BackgroundTaskSubscriber: follows a task put in the background; tasks run
// at once here, so when it runs the task has ended and it releases it from the user's client.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final RequestContext requestContext;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.requestContext = requestContext;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(requestContext);
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        if (task == null || task.isTaskEnd()) {
            TaskClientProxy.release(taskId);
        }
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }
}
