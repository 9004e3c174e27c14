// Stand-in for the platform's kd.bos.schedule.server.JobDispatcherProxy: keeps jobs and schedule plans in maps of this process.
package kd.bos.schedule.server;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;

public class JobDispatcherProxy {
    static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();
    /** The stored plans; also the schedule service's ScheduleDao and ScheduleManager. */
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
    }

    public String createPlan(PlanInfo planInfo) {
        if (planInfo.getId() == null || planInfo.getId().isEmpty()) {
            planInfo.setId(UUID.randomUUID().toString());
        }
        PLANS.plans.put(planInfo.getId(), planInfo);
        return planInfo.getId();
    }

    public void deletePlan(String planId) {
        PLANS.plans.remove(planId);
        PLANS.enabled.remove(planId);
    }

    public static final class Plans implements ScheduleDao, ScheduleManager {
        private final Map<String, PlanInfo> plans = new ConcurrentHashMap<>();
        private final Set<String> enabled = ConcurrentHashMap.newKeySet();

        public boolean existed(String scheduleId) {
            return scheduleId != null && plans.containsKey(scheduleId);
        }

        public void disableSchedule(String scheduleId) {
            enabled.remove(scheduleId);
        }

        public void enableSchedule(String scheduleId) {
            if (existed(scheduleId)) {
                enabled.add(scheduleId);
            }
        }

        public void enableJob(String jobId) {
            if (jobId != null && JOBS.containsKey(jobId)) {
                enabled.add(jobId);
            }
        }

        public boolean isEnabled(String id) {
            return enabled.contains(id);
        }
    }
}
