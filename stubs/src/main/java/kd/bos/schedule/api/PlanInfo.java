// Stand-in for the platform's kd.bos.schedule.api.PlanInfo: when a job is to run (a schedule plan).
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {
    private String jobId;
    private String number;
    private String name;
    private String host;
    private Calendar startTime;
    private Calendar endTime;
    private RepeatModeEnum repeatMode;
    private String daysExp;
    private String weekdaysExp;
    private int period;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public RepeatModeEnum getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatModeEnum repeatMode) {
        this.repeatMode = repeatMode;
    }

    public String getDaysExp() {
        return daysExp;
    }

    public void setDaysExp(String daysExp) {
        this.daysExp = daysExp;
    }

    public String getWeekdaysExp() {
        return weekdaysExp;
    }

    public void setWeekdaysExp(String weekdaysExp) {
        this.weekdaysExp = weekdaysExp;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
