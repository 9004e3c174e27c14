// Stand-in for the platform's kd.bos.schedule.api.ScheduleDao: access to the stored schedule plans.
package kd.bos.schedule.api;

public interface ScheduleDao {
    boolean existed(String scheduleId);

    void disableSchedule(String scheduleId);
}
