// Stand-in for the platform's kd.bos.schedule.form.AbstractTaskClick: the base of the handler run when a user clicks a
// background task's entry.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
    private IFormView mainView;
    private JobFormInfo jobFormInfo;
    private String taskId;

    /** Hands the handler what the platform gives it before click(). */
    public void initialize(IFormView mainView, JobFormInfo jobFormInfo, String taskId) {
        this.mainView = mainView;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    public abstract void click(ClickEventArgs e);

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }
}
