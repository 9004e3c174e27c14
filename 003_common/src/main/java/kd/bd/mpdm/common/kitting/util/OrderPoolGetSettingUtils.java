/*
 * Schedules and tears down the kitting calculation as a background job for one settings row.
 * runSgl first checks that the row has not passed its lose date. If the row holds a plan id, it
 * removes the old job and plan. It then builds a fresh job through initJobInfo and a plan through
 * initPlanInfo, and either dispatches the job at once or enables the plan. Finally it writes the
 * new job and plan ids back onto the row and saves it. Plan timing comes from getStarttime,
 * beforeNow and setLostdate, and unrelease removes a row's recorded job and plan without creating
 * new ones.
 */
package kd.bd.mpdm.common.kitting.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;

public class OrderPoolGetSettingUtils {

    public static final String MDS_ORDERPOOLSETDATA = "mds_orderpoolsetdata";
    public static final String C_END = "end";

    public static final String C_START = "start";

    public static final String CO_PLAN = "plan";

    public static final String CO_PLANID = "planid";

    public static final String CO_JOBID = "jobid";

    public static final String CO_CYCLETYPED = "cycletyped";

    public static final String CO_EXE = "tasktype";

    public static final String CO_DAYSOFWEEK = "daysofweek";

    public static final String CO_DAYSOFMON = "daysofmon";

    public static final String CO_STATUS = "status";

    public static final String CO_LOSEDATE = "losedate";

    public static final String CO_REPEAT = "repeat";

    public static final String CO_REPEATTYPE = "repeattype";

    public static final String CO_RUNSTATUS = "runstatus";

    public static final String CO_RUNNINGTYPE = "runningtype";

    public static final String CO_PREDTIME = "predtime";

    public static final String CO_BASENUMBER = "number";

    public static final String BTNSAVE = "bar_save";

    /**
     * Serves both as seconds per minute and minutes per hour when getStarttime splits a
     * seconds-of-day value.
     */
    public static final int HMS = 60;

    public static final String OP = "op";

    public static final int SAVE = 0;

    public static final int CANCEL = 2;

    /**
     * RWEEK is compared against the repeat type field, where "0" means weekly.
     */
    public static final String RWEEK = "0";

    /**
     * RTIMD shares the value "0" with RWEEK but is compared against the running type field, where
     * "0" means run immediately rather than at a time of day.
     */
    public static final String RTIMD = "0";

    public static final String LOCALIP = "127.0.0.1";

    /**
     * Returns the task row's field names joined by commas; some day fields appear twice.
     */
    public static String getSelectProperties() {
        StringBuilder selectProperties = new StringBuilder();
        selectProperties.append(CO_RUNNINGTYPE);
        selectProperties.append(',').append(CO_PREDTIME);

        selectProperties.append(',').append(CO_LOSEDATE);
        selectProperties.append(',').append(CO_REPEATTYPE);
        selectProperties.append(',').append(CO_REPEAT);
        selectProperties.append(',').append(CO_DAYSOFWEEK);
        selectProperties.append(',').append(CO_DAYSOFMON);
        selectProperties.append(',').append(CO_DAYSOFMON);
        selectProperties.append(',').append(CO_DAYSOFWEEK);
        selectProperties.append(',').append(CO_PLANID);
        selectProperties.append(',').append(CO_JOBID);
        selectProperties.append(',').append(CO_STATUS);
        return selectProperties.toString();
    }

    /**
     * Looks up the scheduler task definition whose number equals the given string and returns its
     * primary key as text, or null when no definition matches.
     */
    public static String getTaskId(String className) {
        // 按编码获取任务定义的id
        DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "number",
            new QFilter[] {new QFilter("number", "=", className)});
        if (taskname == null) {
            return null;
        }
        return String.valueOf(taskname.getPkValue());
    }

    /**
     * Sets the plan's end time. With no lose date it is December 31, 2099 (Calendar months are
     * zero-based, so 11 is December), keeping the current time of day. Otherwise it is the lose
     * date plus one day, so the lose date itself still lies inside the plan.
     */
    public static void setLostdate(PlanInfo planInfo, Date lostdate) {
        Calendar lc = Calendar.getInstance();
        if (lostdate == null) {
            lc.set(Calendar.YEAR, 2099);
            lc.set(Calendar.MONTH, 11);
            lc.set(Calendar.DATE, 31);
        } else {
            lc.setTime(lostdate);
            lc.add(Calendar.DAY_OF_MONTH, 1);
        }
        planInfo.setEndTime(lc);
    }

    /**
     * Returns an empty string on success or a localized failure text when expired. Note that it
     * mutates the task row's job and plan ids and saves the row.
     */
    public static String runSgl(DynamicObject task) {
        String rt = task.getString(CO_RUNNINGTYPE);
        Date losedate = task.getDate(CO_LOSEDATE);
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Compares against yesterday. If the lose date is today, yesterday is earlier and the task
        // still runs. If the lose date was yesterday, the dates are equal, comp returns true, and
        // the task counts as expired.
        c.add(Calendar.DAY_OF_MONTH, -1);
        Date now = c.getTime();
        if (losedate != null && comp(now, losedate)) {
            return ResManager.loadKDString("获取数据请求任务执行失败，任务已失效。", "OrderPoolGetSettingUtils_1",
                    "bd-mpdm-common", new Object[0]);
        } else {
            JobDispatcherProxy jdp = new JobDispatcherProxy();
            ScheduleManager scheduleManager =
                (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
            ScheduleDao sdao =
                ExecutorService.getInstance().getObjectFactory().getScheduleDao();
            TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
            String planId = task.getString(CO_PLANID);
            String jobId = task.getString(CO_JOBID);
            // Clears the previous schedule before recreating it, so a row never keeps two live
            // plans. The job id is assumed to be paired with a non-empty plan id.
            if (!planId.isEmpty()) {
                sdao.disableSchedule(planId);
                jdp.deleteJob(jobId);
                jdp.deletePlan(planId);
                tdao.deleteTaskByScheduleId(planId);
            }
            JobInfo jobInfo = initJobInfo(task);
            jobId = jdp.createJob(jobInfo);
            // The new job id must be on the row before initPlanInfo and before the final save.
            task.set(CO_JOBID, jobId);
            PlanInfo planInfo = initPlanInfo(jobInfo, task);
            planId = jdp.createPlan(planInfo);
            boolean isSuccess = sdao.existed(planId);
            int count = 0;
            // Retries while the scheduler does not report the plan as stored. Because count runs
            // from 0 through 3, there are up to four extra createPlan calls, five in total.
            while (!isSuccess && count <= 3) {
                planId = jdp.createPlan(planInfo);
                isSuccess = sdao.existed(planId);
                count++;
            }
            // Repeat type "2" gets no repeat mode from initPlanInfo, so the stored schedule
            // record's repeatmode is set to "def" here instead.
            if (!planId.isEmpty() && "2".equals(task.getString(CO_REPEATTYPE))) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(planId, "sch_schedule");
                obj.set("repeatmode", "def");
                SaveServiceHelper.update(obj);
            }
            task.set(CO_PLANID, planId);
            // Immediate runs are dispatched once and their plan is left disabled. Timed runs
            // enable both the plan and the job so the scheduler fires them.
            if (RTIMD.equals(rt)) {
                // 立即执行：直接分配一次
                JobClient.dispatch(jobInfo);
            } else {
                scheduleManager.enableSchedule(planId);
                scheduleManager.enableJob(jobId);
            }
            SaveServiceHelper.update(new DynamicObject[] {task});
        }
        return "";
    }

    /**
     * Builds a business job that runs KittingCaculateTask under the current org, user and
     * language. The job's number and id are the prefix plus a timestamp to the second.
     */
    public static JobInfo initJobInfo(DynamicObject task) {

        SimpleDateFormat systemDataSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = systemDataSdf.format(new java.util.Date());
        JobInfo jobInfo = new JobInfo();
        Map<String, Object> params = new HashMap<>();
        jobInfo.setNumber("KittingCaculate" + now);
        jobInfo.setId("KittingCaculate" + now);
        jobInfo.setAppId("mds");
        jobInfo.setName(String.format(ResManager.loadKDString("齐套计算%1$s。", "OrderPoolGetSettingUtils_0", "bd-mpdm-common", new Object[0]), now));
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setRunConcurrently(true);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        // 设置执行task的类名
        jobInfo.setTaskClassname("kd.bd.mpdm.common.kitting.util.KittingCaculateTask");
        // The task definition id is set only when a definition numbered KittingCaculateTask
        // exists; otherwise the job carries just the class name.
        String className = getTaskId("KittingCaculateTask");
        if (className != null) {
            jobInfo.setTaskDefineId(className);
        }
        // The row's kittingid is the only parameter handed to the task class.
        Long kittingId = task.getLong("kittingid");
        params.put("kittingid", kittingId);
        jobInfo.setParams(params);
        return jobInfo;
    }

    /**
     * Links the plan to the job through jobInfo's id and gives it the same name. Start and end
     * times come from getStarttime and setLostdate.
     */
    public static PlanInfo initPlanInfo(JobInfo jobInfo, DynamicObject task) {
        PlanInfo planInfo = new PlanInfo();
        SimpleDateFormat systemDataSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = systemDataSdf.format(new java.util.Date());
        String rt = task.getString(CO_RUNNINGTYPE);
        Date losd = task.getDate(CO_LOSEDATE);
        planInfo.setJobId(jobInfo.getId());
        planInfo.setNumber("KittingCaculate" + now);
        setLostdate(planInfo, losd);
        // getInt yields an int that is boxed here and unboxed again for getStarttime.
        Integer pred = task.getInt(CO_PREDTIME);
        Calendar starttime = getStarttime(pred, rt);
        planInfo.setStartTime(starttime);
        planInfo.setName(jobInfo.getName());
        String repeattype = task.getString(CO_REPEATTYPE);
        // A non-repeating plan returns early, before a host is assigned.
        if (Boolean.FALSE.equals(task.getBoolean(CO_REPEAT))) {
            // 执行一次
            planInfo.setRepeatMode(RepeatModeEnum.NONE);
            return planInfo;
        }
        if (RWEEK.equals(repeattype)) {
            planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
            String daysExp = task.getString(CO_DAYSOFWEEK);
            planInfo.setWeekdaysExp(daysExp);
            planInfo.setPeriod(1);
        } else if ("1".equals(repeattype)) {
            // 月
            planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
            String daysExp = task.getString(CO_DAYSOFMON);
            planInfo.setDaysExp(daysExp);
            planInfo.setPeriod(1);
        }
        // Pins repeating plans to this server's local IP address.
        planInfo.setHost(getHostIpAddress());
        return planInfo;
    }

    /**
     * For an immediate run type, returns now plus 60 seconds. Otherwise pred is seconds since
     * midnight, and the result is the next occurrence of that time, today or tomorrow.
     */
    public static Calendar getStarttime(int pred, String rt) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        if (StringUtils.equals(RTIMD, rt)) {
            c.add(Calendar.SECOND, HMS);
            return c;
        }
        // Example: pred 30600 gives h = 8, m = 510 % 60 = 30 and s = 0, which is 08:30:00.
        int h = pred / HMS / HMS;
        int m = (pred / HMS) % HMS;
        int s = pred % HMS;
        // 判断时间是否已过，过了就设置到明天
        if (beforeNow(h, m, s)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, m);
            c.set(Calendar.SECOND, s);
        } else {
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, m);
            c.set(Calendar.SECOND, s);
        }
        return c;
    }

    /**
     * Builds today's date at h:m:s and returns true when it is not later than now. An exact tie
     * therefore counts as already passed.
     */
    public static boolean beforeNow(final int h, final int m, final int s) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar pred = Calendar.getInstance();
        pred.set(Calendar.YEAR, now.get(Calendar.YEAR));
        pred.set(Calendar.MONTH, now.get(Calendar.MONTH));
        pred.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        pred.set(Calendar.HOUR_OF_DAY, h);
        pred.set(Calendar.MINUTE, m);
        pred.set(Calendar.SECOND, s);
        return pred.compareTo(now) > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    public static String getHostIpAddress() {
        return NetAddressUtils.getLocalIpAddress();
    }

    /**
     * Deletes the job when a job id exists and, when a plan id exists, deletes the plan and its
     * tasks, then disables the schedule. The ids on the row are neither cleared nor saved.
     */
    public static void unrelease(DynamicObject obj) {
        String planId = obj.getString(CO_PLANID);
        String jobId = obj.getString(CO_JOBID);
        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        if (!jobId.isEmpty()) {
            jdp.deleteJob(jobId);
        }
        if (!planId.isEmpty()) {
            jdp.deletePlan(planId);
            tdao.deleteTaskByScheduleId(planId);
            sdao.disableSchedule(planId);
        }
    }

    /**
     * Compares calendar dates only, ignoring time of day. Returns true when comp falls on the same
     * day as now or later. For example, the 10th against the 10th is true, and the 9th against the
     * 10th is false.
     */
    public static boolean comp(final Date comp, final Date now) {
        Calendar nCal = Calendar.getInstance();
        nCal.setTime(now);
        Calendar cCal = Calendar.getInstance();
        cCal.setTime(comp);
        if (cCal.get(java.util.Calendar.YEAR) > nCal.get(java.util.Calendar.YEAR)) {
            return true;
        } else if (cCal.get(java.util.Calendar.YEAR) < nCal.get(java.util.Calendar.YEAR)) {
            return false;
        } else if (cCal.get(java.util.Calendar.MONTH) > nCal.get(java.util.Calendar.MONTH)) {
            return true;
        } else if (cCal.get(java.util.Calendar.MONTH) < nCal.get(java.util.Calendar.MONTH)) {
            return false;
        } else if (cCal.get(java.util.Calendar.DATE) >= nCal.get(java.util.Calendar.DATE)) {
            return true;
        } else {
            return false;
        }
    }
}
