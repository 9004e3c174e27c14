// Stand-in for the platform's kd.bos.schedule.api.ScheduleManager: switches plans and jobs on.
package kd.bos.schedule.api;

public interface ScheduleManager {
    void enableSchedule(String scheduleId);

    void enableJob(String jobId);
}
