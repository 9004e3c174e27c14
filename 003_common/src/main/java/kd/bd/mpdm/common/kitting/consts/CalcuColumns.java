/*
 * Collects the field keys, entity ids, operation keys and status codes of a scheduled calculation
 * task, together with static helpers that form plugins call. getSetParams reads a task record into
 * a settings map, showForm opens the modal settings page with the close callback id
 * CLOSEDCALLBACK, and getStarttime and setLostdate turn the settings into schedule start and end
 * times. The status checks and the bulk close in updateLost use the single-letter codes of
 * CalcStatus and Billstatus, so those codes must match the stored values. The constructor is
 * private and every member is static.
 */
package kd.bd.mpdm.common.kitting.consts;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @explain Static variables during requirement plan -calculation
 */
public class CalcuColumns {
    /**
     * FORM-MAIN
     */
    public static final String DATANODE = "datenode";

    /**
     * HEAD
     */
    public static final String CO_BASENUMBER = "number";
    public static final String CO_SOURCETYPE = "sourcetype";
    public static final String CO_OPENLEVEL = "openlv";
    public static final String CO_SCHEMEID = "schemeid";
    public static final String CO_SOURCENAME = "sourcename";//下拉框
    public static final String CO_MATERIAL = "materialid";
    public static final String CO_NUMBER = "billno";
    public static final String CO_ORG = "org";
    public static final String CO_PLANID = "planid";
    public static final String CO_ENABLE = "enable";
    public static final String CO_FCVRNNUM = "fcvrnnum";//下拉框
    public static final String CO_FCVRNNUM_NUMBER = "fcvrnnum.number";//下拉框
    public static final String CO_AMOUNTTYPE = "amounttype";
    public static final String CO_FCQTY = "fcqty";
    public static final String CO_BOMTYPE = "type";
    public static final String CO_NOWQTY = "nowqty";
    public static final String CO_PLANGP = "plangp";//下拉框
    public static final String CO_DESTPREDVER = "predversion";//下拉框
    public static final String CO_BILLSTATUS = "billstatus";//单据状态

    public static final String CO_CALSTATUS = "calstatus";//运算状态
    public static final String CO_EXE = "tasktype";
    public static final String CO_XQJH_STYPE = "stype";
    public static final String CO_JOBID = "jobid";

    /**
     * BODY
     */
    // 需求计划生成表体
    public static final String INPUT_ENTRY = "inputentry";
    public static final String DETAIL_ENTRY = "detailentity";
    public static final String CO_PREDEDUCTS = "prededucts";//前置可抵扣数量
    public static final String CO_BKEDEDUCTS = "bkdeducts";//后置可抵扣数量
    public static final String CO_HEAD_REDUCE = "deduct_h";
    public static final String CO_TAIL_REDUCE = "deduct_t";
    public static final String CO_DTYPE = "dtype";
    public static final String CO_CHANGEWAY = "changeway";
    public static final String CO_PREDTIME = "predtime";//前置天数
    public static final String CO_CHANGEMOD = "mod";//调整方式:时间坐标
    public static final String CO_CYCLETYPED = "cycletyped";//周期类型
    public static final String CO_ISWRD = "deduct";//是否有返抵
    public static final String CO_QTYSRC = "qtysrc";//数量来源-提报数量
    // 运行日志
    public static final String CO_RUNNINGLOG = "runninglog";
    public static final String CO_RUNNINGLOG_TAG = "runninglog_tag";


    //计划运算参数表
    public static final String ENTXQJH = "mds_rplancal";
    //排除超耗领料类型分录
    public static final String ENTPDCC = "mds_pdcc";

    public static final String ENTITY_VRDS = "mds_vrds";
    //辅助属性
    public static final String ENTITY_FCCORL = "mds_corl";
    //基础物料
    public static final String MDS_DATAIN = "mds_data";

    //重复计算类型
    public static final String CO_RUNNINGTYPE = "runningtype";
    public static final String CO_REPEAT = "repeat";
    public static final String CO_REPEATTYPE = "repeattype";
    /**
     * RWEEK and RTIMD share the value "0", and RMONTH and RTDELAY share "1", so the meaning
     * depends on the field being compared; isWeek and getStarttime compare RWEEK against the
     * repeat type.
     */
    public static final String RWEEK = "0";
    public static final String RMONTH = "1";
    public static final String RTIMD = "0";
    public static final String RTDELAY = "1";
    public static final String CO_DAYSOFWEEK = "daysofweek";
    public static final String CO_DAYSOFMON = "daysofmon";
    public static final String CO_PLANSTART = "start";
    public static final String CO_PLANEND = "end";
    public static final String CO_LOSEDATE = "losedate";
    public static final String CO_CREATOR = "creator";
    public static final String CO_MODIFIER = "modifier";
    public static final String MASTERID = "masterid";

    public static final String OP = "op";
    public static final String OPCALCULATING = "calculating";
    public static final String OPTERMINATION = "tblstop";
    public static final String OPCALCULATESETTING = "calculatesetting";

    public static final int CANCEL = 2;
    public static final int SAVE = 0;
    public static final int RUNNING = 1;
    public static final String BTNSAVE = "bar_save";


    /**
     * Seconds in a minute; for a weekly repeat, getStarttime adds this many seconds to now, so
     * such a plan starts one minute later.
     */
    public static final int HMS = 60;
    public static final String USEORG = "useorg";
    public static final String C_START = CO_PLANSTART;
    public static final String C_END = CO_PLANEND;
    public static final String SETTINGPAGE = "mds_ysset";
    public static final String CLOSEDCALLBACK = "RUNNINGCALLBACK";
    /**
     * Class name that getTaskId looks up in the schedule task definitions; the lookup finds
     * nothing if this string and the stored definition differ.
     */
    public static final String BASE_TASK = "kd.mmc.mds.formplugin.basedata.task.BaseCalcRunningTask";
    public static final String LOCALIP = "127.0.0.1";

    //枚举-计算状态
    public enum CalcStatus {
        /**
         * Single-letter codes stored in the calculation status field; updateLost skips ERROR and
         * STOP records and writes FINISH.
         */
        WAIT("A"),//等待
        RUNNING("B"),//运行中
        FINISH("C"),//完成
        ERROR("D"),//出错
        STOP("E");//停止

        private String code;

        private CalcStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public enum Billstatus {
        /**
         * Codes stored in billstatus. isSaveStatus tests for SAVE, and updateLost skips SAVE and
         * CLOSE records and writes CLOSE, so among these codes only PLAN records get closed.
         */
        SAVE("A"),
        PLAN("B"),
        CLOSE("C");

        private String code;

        private Billstatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public enum CalCycle {
        /**
         * Cycle codes run from "0" to "4", with CUSTOM between WEEK and MON, so the code order
         * does not follow period length.
         */
        DAY("0"),
        WEEK("1"),
        CUSTOM("2"),
        MON("3"),
        YEAR("4");

        private String code;

        private CalCycle(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 运算类型
     */
    public enum Caltype {
        YC_CAL,//预测取数
        XQJH_CAL;//需求计划生成

        private Caltype() {
        }
    }

    //私有构造函数
    private CalcuColumns() {
    }

    /**
     * Passes the entity, operation key and record id to MutexHelper.release to free the matching
     * mutex.
     */
    public static void releaseLock(String ent, String oprKey, String id) {
        MutexHelper.release(ent, oprKey, id);
    }

    /**
     * True only when billstatus is "A"; equals is called on the constant, so a null status gives
     * false instead of an exception.
     */
    public static boolean isSaveStatus(DynamicObject task) {
        return Billstatus.SAVE.getCode().equals(task.getString(CalcuColumns.CO_BILLSTATUS));
    }

    /**
     * Null and zero-length arrays both count as empty.
     */
    public static boolean isEmpty(Object[] args) {
        return args == null || args.length < 1;
    }

    /**
     * Builds today's date at the given hour, minute and second and returns true when that moment
     * is not after now. With the clock at 10:30, beforeNow(9, 0, 0) is true and beforeNow(11, 0,
     * 0) is false. predCal keeps the milliseconds from its own getInstance call.
     */
    public static boolean beforeNow(int hour, int minute, int second) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        Calendar predCal = Calendar.getInstance();
        predCal.set(Calendar.YEAR, now.get(Calendar.YEAR));
        predCal.set(Calendar.MONTH, now.get(Calendar.MONTH));
        predCal.set(Calendar.DATE, now.get(Calendar.DATE));
        predCal.set(Calendar.HOUR_OF_DAY, hour);
        predCal.set(Calendar.MINUTE, minute);
        predCal.set(Calendar.SECOND, second);

        return predCal.compareTo(now) > 0 ? false : true;
    }

    /*两个时间兼容时分秒的比较*/
    public static int compare(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        if (bigger(c1, c2, Calendar.YEAR))
            return 1;
        if (lower(c1, c2, Calendar.YEAR))
            return -1;

        if (bigger(c1, c2, Calendar.MONTH))
            return 1;
        if (lower(c1, c2, Calendar.MONTH))
            return -1;

        if (bigger(c1, c2, Calendar.DATE))
            return 1;
        if (lower(c1, c2, Calendar.DATE))
            return -1;
        return 0;
    }

    private static boolean lower(Calendar c1, Calendar c2, int type) {
        return c1.get(type) < c2.get(type);
    }

    private static boolean bigger(Calendar c1, Calendar c2, int type) {
        return c1.get(type) > c2.get(type);
    }

    /**
     * The value under key must be a List of strings, and its items are joined with commas, so
     * ["1", "3", "5"] becomes "1,3,5". A missing key leaves days null, and the size call then
     * fails.
     */
    public static String createExp(String key, Map<String, Object> map) {
        List<String> days = (List<String>) map.get(key);
        String[] array = (String[]) days.toArray(new String[days.size()]);
        return String.join(",", array);
    }

    /**
     * Loads the schedule task definition whose classname equals BASE_TASK and returns its primary
     * key as a string, or null when no such definition exists.
     */
    public static String getTaskId() {
        DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "number",
                new QFilter[]{new QFilter("classname", "=", BASE_TASK)});
        return taskname == null ? null : String.valueOf(taskname.getPkValue());
    }

    /**
     * Copies the record's primary key and its repeat settings into a new map, keyed by the field
     * names, plus the given flag under "hidden"; this is the shape showForm passes on as custom
     * parameters.
     */
    public static Map<String, Object> getSetParams(DynamicObject dataObj, String hidden) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("hidden", hidden);

        params.put("id", dataObj.getPkValue());
        params.put(CO_DAYSOFWEEK, dataObj.get(CO_DAYSOFWEEK));
        params.put(CO_DAYSOFMON, dataObj.get(CO_DAYSOFMON));
        params.put(CO_RUNNINGTYPE, dataObj.get(CO_RUNNINGTYPE));
        params.put(CO_REPEATTYPE, dataObj.get(CO_REPEATTYPE));
        params.put(CO_REPEAT, dataObj.get(CO_REPEAT));
        params.put(CO_PREDTIME, dataObj.get(CO_PREDTIME));
        params.put(CO_LOSEDATE, dataObj.get(CO_LOSEDATE));
        params.put(CO_BILLSTATUS, dataObj.get(CO_BILLSTATUS));
        return params;
    }

    public static Object load(IDataModel model, String key) {
        return model.getValue(key);
    }

    /**
     * Triggers the refresh operation on the main toolbar "tbmain" with an empty item key; saveBill
     * below does the same for the bar_save button with the save operation.
     */
    public static void refresh(IFormView view) {
        Toolbar toolbar = view.getControl("tbmain");
        toolbar.itemClick("", "refresh");
    }

    public static void saveBill(IFormView view) {
        Toolbar tbar = view.getControl("tbmain");
        tbar.itemClick(BTNSAVE, "save");
    }

    /**
     * Opens the settings page mds_ysset as a modal dialog; when the dialog closes, the close
     * callback reaches the given plugin with the action id RUNNINGCALLBACK.
     */
    public static void showForm(IFormPlugin plugin, IFormView view, Map<String, Object> params) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId(CalcuColumns.SETTINGPAGE);
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setCloseCallBack(new CloseCallBack(plugin, CLOSEDCALLBACK));
        form.setCustomParams(params);

        view.showForm(form);
    }

    /**
     * Reads the repeat type from the settings map, cast to String, and returns true only when it
     * equals the weekly code "0".
     */
    public static boolean isWeek(Map<String, Object> csetting) {
        String week = (String) csetting.get(CalcuColumns.CO_REPEATTYPE);
        return StringUtils.equals(CalcuColumns.RWEEK,
                week) ? true : false;
    }

    public static boolean isWeek(String rweek) {
        return StringUtils.equals(CalcuColumns.RWEEK,
                rweek) ? true : false;
    }

    /**
     * For a weekly repeat type, the start is one minute from now. Otherwise predTime counts
     * seconds past midnight: 30600 splits into hour 8, minute 510 % 60 = 30 and second 0, giving
     * 08:30:00.
     */
    public static Calendar getStarttime(int predTime, String repeatType) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        if (StringUtils.equals(CalcuColumns.RWEEK, repeatType)) {
            cal.add(Calendar.SECOND, CalcuColumns.HMS);
            return cal;
        }

        int hour = predTime / 60 / 60;
        int minute = predTime / 60 % 60;
        int second = predTime % 60;

        // If that time has already passed today, as judged by beforeNow, the start moves to that
        // time tomorrow; otherwise it stays later today. The milliseconds of the current time are
        // kept.
        if (beforeNow(hour, minute, second)) {
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
        }
        return cal;
    }

    /**
     * A null lose date means the plan has no end, so it is set to the last day of a far-future
     * year at the current time of day. Otherwise the end is one day after the lose date, so runs
     * on the lose date itself still fall inside the plan.
     */
    public static void setLostdate(PlanInfo planInfo, Date lostdate) {
        Calendar lostCal = Calendar.getInstance();
        if (lostdate == null) {
            //永久
            lostCal.set(Calendar.YEAR, 2099);
            lostCal.set(Calendar.MONTH, 11);
            lostCal.set(Calendar.DATE, 31);
        } else {
            lostCal.setTime(lostdate);
            lostCal.add(Calendar.DATE, 1);
        }
        planInfo.setEndTime(lostCal);
    }

    /*更新任务未删除的*/
    public static void updateLost(String entity) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);

        String[] calStatuses = new String[]{CalcStatus.ERROR.getCode(), CalcStatus.STOP.getCode()};
        String[] billStatuses = new String[]{Billstatus.SAVE.getCode(), Billstatus.CLOSE.getCode()};

        DynamicObject[] loaded = BusinessDataServiceHelper.load(entity,
                "number," + CO_CALSTATUS + "," + CO_BILLSTATUS,
                new QFilter[]{
                        new QFilter(CO_LOSEDATE, "<", cal.getTime()),
                        new QFilter(CO_CALSTATUS, "not in", calStatuses),
                        new QFilter(CO_BILLSTATUS, "not in", billStatuses)
                });

        // Each record is written by its own update call, one call per record.
        if (loaded != null && loaded.length > 0) {
            for (DynamicObject d : loaded) {
                d.set(CO_CALSTATUS, CalcStatus.FINISH.getCode());
                d.set(CO_BILLSTATUS, Billstatus.CLOSE.getCode());
                SaveServiceHelper.update(new DynamicObject[]{d});
            }
        }
    }

    /**
     * Loads the full record for every selected row of the list control "billlistap" from that
     * list's entity, with one query per row and in selection order; no selection gives an empty
     * array, never null.
     */
    public static DynamicObject[] selectedData(IFormView view) {
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        String entityName = list.getEntityType().getName();

        if (!rows.isEmpty()) {
            DynamicObject[] result = new DynamicObject[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                Object pk = rows.get(i).getPrimaryKeyValue();
                result[i] = BusinessDataServiceHelper.loadSingle(pk, entityName);
            }
            return result;
        }
        return new DynamicObject[0];
    }


}
