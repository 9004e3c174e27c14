// Part of the stand-in platform's host: runs a script's task step, {"task": "<task id or class>", "params": {...}}, the way
// the schedule service would: the class registered as task.<id> (or the named class) is dispatched as a job, which runs it
// at once with execute(RequestContext.get(), params); then the run's state is printed. {"taskClick": true} is the user's
// click on the latest task in the client's background task list: the job's click handler (JobFormInfo's click class) runs.
package host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public final class TaskHost {
    private TaskHost() {
    }

    public static void step(JSONObject step) {
        String task = step.getString("task");
        List<String> registered = Registry.classes("task." + task);
        String className = registered.isEmpty() ? task : registered.get(0);
        Map<String, Object> params = new HashMap<>();
        JSONObject given = step.getJSONObject("params");
        if (given != null) {
            params.putAll(given);
        }
        JobInfo job = new JobInfo();
        job.setId(task);
        job.setName(task);
        job.setJobType(JobType.BIZ);
        job.setTaskClassname(className);
        job.setParams(params);
        String taskId = ScheduleServiceHelper.dispatch(job);
        TaskInfo info = ScheduleServiceHelper.queryTask(taskId);
        StringBuilder line = new StringBuilder("task ").append(className).append(": ").append(info.getStatus())
                .append(", progress ").append(info.getProgress());
        if (info.getDesc() != null && !info.getDesc().isEmpty()) {
            line.append(", ").append(info.getDesc());
        }
        Out.println(line.toString());
        if (info.getError() != null) {
            throw info.getError();
        }
    }

    public static void click(JSONObject step) {
        List<String> taskIds = TaskClientProxy.taskIds();
        if (taskIds.isEmpty()) {
            Out.println("no background task to click");
            return;
        }
        String taskId = taskIds.get(taskIds.size() - 1);
        JobFormInfo jobFormInfo = TaskClientProxy.getJobFormInfo(taskId);
        IFormView mainView = FormHost.current() != null ? FormHost.current() : TaskClientProxy.getView(taskId);
        Out.println("clicked background task " + jobFormInfo.getCaption());
        AbstractTaskClick handler = (AbstractTaskClick) Registry.create(jobFormInfo.getClickClassName());
        handler.initialize(mainView, jobFormInfo, taskId);
        handler.click(new ClickEventArgs(taskId));
        FormHost.print();
    }
}
