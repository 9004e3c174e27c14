// Stand-in for the platform's kd.bos.schedule.executor.AbstractTask: the base of a schedule task; JobClient runs it at once.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    /** True once someone asked to stop this task's run. */
    public boolean isStop() {
        return TaskHelper.isStop(taskId);
    }

    /** Ends this task's run as aborted. */
    public void stop() {
        TaskInfo task = ObjectFactory.get().getTaskDao().get(taskId);
        if (task != null) {
            task.setStatus(TaskInfo.ABORTED);
        }
    }
}
