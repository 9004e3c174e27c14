// Stand-in for the platform's kd.bos.schedule.executor.JobClient: runs a job's task in this process (at once, or where it
// is dispatched inside a transaction, once that commits) and records the run as a TaskInfo (status, progress, failure).
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TXHandle;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;

public class JobClient {
    private JobClient() {
    }

    /** Runs the job's task class (after the open transaction commits) and returns the id of the run. */
    public static String dispatch(JobInfo jobInfo) {
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString().replace("-", ""));
        task.setJobId(jobInfo.getId());
        task.setDispachTime(System.currentTimeMillis());
        ((DbTaskDAO) ObjectFactory.get().getTaskDao()).add(task);
        TXHandle.afterCommit(() -> run(jobInfo, task));
        return task.getId();
    }

    private static void run(JobInfo jobInfo, TaskInfo task) {
        try {
            Object instance = Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            AbstractTask runner = (AbstractTask) instance;
            runner.setTaskId(task.getId());
            task.setStatus(TaskInfo.RUNNING);
            task.setRunTime(System.currentTimeMillis());
            Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<String, Object>() : jobInfo.getParams();
            runner.execute(RequestContext.get(), params);
            if (!task.isTaskEnd()) {
                task.setProgress(100);
                task.setStatus(TaskInfo.COMPLETED);
            }
        } catch (RuntimeException e) {
            fail(task, e);
        } catch (ReflectiveOperationException e) {
            fail(task, new IllegalStateException("cannot create task " + jobInfo.getTaskClassname(), e));
        }
        // what the schedule's task log shows
        host.Out.println("  job " + jobInfo.getNumber() + " ran: " + (task.getFailureReason() == null ? "completed"
                : "failed: " + task.getFailureReason()));
    }

    private static void fail(TaskInfo task, RuntimeException e) {
        task.setError(e);
        task.setFailureReason(e.getMessage() == null ? e.toString() : e.getMessage());
        task.setStatus(TaskInfo.FAILED);
    }
}
