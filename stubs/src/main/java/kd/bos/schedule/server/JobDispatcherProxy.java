// Stand-in for the platform's kd.bos.schedule.server.JobDispatcherProxy: creates and deletes jobs and schedule plans. Jobs
// are kept in a map of this process; a plan is a sch_schedule row of the store, switched on and off by its "enable" field.
package kd.bos.schedule.server;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobDispatcherProxy {
    private static final String PLAN = "sch_schedule";
    static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();
    static final Set<String> ENABLED_JOBS = ConcurrentHashMap.newKeySet();
    /** The schedule service's ScheduleDao and ScheduleManager. */
    public static final Plans PLANS = new Plans();

    public String createJob(JobInfo jobInfo) {
        if (jobInfo.getId() == null || jobInfo.getId().isEmpty()) {
            jobInfo.setId(UUID.randomUUID().toString());
        }
        JOBS.put(jobInfo.getId(), jobInfo);
        return jobInfo.getId();
    }

    public void deleteJob(String jobId) {
        JOBS.remove(jobId);
        ENABLED_JOBS.remove(jobId);
    }

    public String createPlan(PlanInfo planInfo) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(PLAN);
        plan.set("number", planInfo.getNumber());
        plan.set("name", planInfo.getName());
        plan.set("job", planInfo.getJobId());
        plan.set("starttime", date(planInfo.getStartTime()));
        plan.set("endtime", date(planInfo.getEndTime()));
        plan.set("repeatmode", planInfo.getRepeatMode() == null ? null : planInfo.getRepeatMode().name());
        plan.set("period", planInfo.getPeriod());
        plan.set("daysexp", planInfo.getDaysExp());
        plan.set("weekdaysexp", planInfo.getWeekdaysExp());
        plan.set("host", planInfo.getHost());
        plan.set("enable", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] { plan });
        return String.valueOf(plan.getPkValue());
    }

    public void deletePlan(String planId) {
        if (isId(planId)) {
            DeleteServiceHelper.delete(PLAN, new QFilter[] { new QFilter("id", "=", Long.valueOf(planId)) });
        }
    }

    private static java.util.Date date(Calendar calendar) {
        return calendar == null ? null : calendar.getTime();
    }

    private static boolean isId(String planId) {
        return planId != null && planId.matches("\\d+");
    }

    public static final class Plans implements ScheduleDao, ScheduleManager {
        public boolean existed(String scheduleId) {
            return isId(scheduleId) && QueryServiceHelper.exists(PLAN, Long.valueOf(scheduleId));
        }

        public void disableSchedule(String scheduleId) {
            setEnable(scheduleId, false);
        }

        public void enableSchedule(String scheduleId) {
            setEnable(scheduleId, true);
        }

        public void enableJob(String jobId) {
            if (jobId != null && JOBS.containsKey(jobId)) {
                ENABLED_JOBS.add(jobId);
            }
        }

        private void setEnable(String scheduleId, boolean enable) {
            if (existed(scheduleId)) {
                DynamicObject plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(scheduleId), PLAN);
                plan.set("enable", enable);
                SaveServiceHelper.update(plan);
            }
        }
    }
}
