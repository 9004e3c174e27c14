/*
 * Opens views tied to given orders: downstream documents of one entity found through the
 * conversion tracker, split-and-restructure log documents found by querying a log detail table, a
 * log document opened by id, and a modal progress form that runs split-and-restructure as a
 * background job. Both lookup methods follow the same shape: gather ids, show a tip when there are
 * none, open a single bill form for exactly one id, otherwise open a list filtered to the ids.
 * showSyncProcess reads the ids from an operation option variable and passes them to
 * getSegResJobFormInfo, which puts them in the job parameters under the same key "segResBillIds".
 */
package kd.bd.mpdm.business.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 分割改制查看下游单据帮助类
 */
public class SegResLookLogHelper {

    /**
     * 查看下游单据并展示
     */
    public static void lookTargetDownBillAndShow(IFormView view, String sEntityNumber, Long[] billIds, String targetDownEntityName) {
        // The tracker maps each downstream entity number to the set of target ids across all given
        // source bills; only the entry matching targetDownEntityName is used below.
        Map<String, HashSet<Long>> downNodes = BFTrackerServiceHelper.findTargetBills(sEntityNumber, billIds);

        List<Long> targetDownIds = new ArrayList<>(8);
        Iterator<Map.Entry<String, HashSet<Long>>> iterator = downNodes.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, HashSet<Long>> entry = iterator.next();
            String downEntityName = entry.getKey();
            HashSet<Long> downIdSet = entry.getValue();
            // equals is called on targetDownEntityName, so that argument must not be null.
            if (targetDownEntityName.equals(downEntityName)) {
                targetDownIds.addAll(downIdSet);
            }
        }
        if (targetDownIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有下游单据。", "SegResLookLogHelper_0", "bd-mpdm-business"));
            return;
        }

        // One id opens that bill directly; two or more open a list with an "id in" filter, e.g.
        // ids [5, 9] show a list limited to ids 5 and 9.
        if (targetDownIds.size() == 1) {
            BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(targetDownEntityName, targetDownIds.get(0));
            view.showForm(showParameter);
        } else {
            ArrayList<QFilter> qfilterList = new ArrayList<>();
            qfilterList.add(new QFilter("id", "in", targetDownIds));
            ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(targetDownEntityName, qfilterList);
            view.showForm(showParameter);
        }
    }

    /**
     * 查看分割改制日志并展示
     */
    public static void lookOrderSegResLogAndShow(IFormView view, Long[] billIds) {
        List<Long> segResBillIds = new ArrayList<Long>();
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid from t_segres_log_detail where ");
        // appendIn adds a forderid IN condition over every given bill id.
        querySql.appendIn("forderid", billIds);

        // The query runs on the "scm" database route, and try-with-resources closes the DataSet
        // once all rows are read.
        try (DataSet dataSet = DB.queryDataSet("lookOrderSegResLogAndShow", new DBRoute("scm"), querySql)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // Each fid is the id of a pom_segres_log_order document opened below.
                segResBillIds.add(next.getLong("fid"));
            }
        }

        if (segResBillIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有下游单据。", "SegResLookLogHelper_0", "bd-mpdm-business"));
            return;
        }
        // Same choice as for downstream bills: one id opens the log bill, more ids open a filtered
        // list.
        if (segResBillIds.size() == 1) {
            BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam("pom_segres_log_order", segResBillIds.get(0));
            view.showForm(showParameter);
        } else {
            ArrayList<QFilter> qfilterList = new ArrayList<>();
            qfilterList.add(new QFilter("id", "in", segResBillIds));
            ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("pom_segres_log_order", qfilterList);
            view.showForm(showParameter);
        }

    }

    /**
     * 展示同步进度
     */
    public static void showSyncProcess(IFormView view, FormOperate op, CloseCallBack closeCallBack) {
        // The ids arrive as one string in the operation option; without that variable there is
        // nothing to process, so only a tip is shown.
        if (op.getOption().containsVariable("segResBillIds")) {
            String idStr = op.getOption().getVariableValue("segResBillIds");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mpdm_segres_progress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            JobFormInfo jobFormInfo = getSegResJobFormInfo(view, idStr);
            String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
            // The job description goes to the progress form as JSON under the custom parameter
            // "jobFormInfo".
            showParameter.getCustomParams().put("jobFormInfo", jobInfoStr);
            // The caller's callback runs when the modal progress form is closed.
            showParameter.setCloseCallBack(closeCallBack);
            view.showForm(showParameter);
        } else {
            view.showTipNotification(ResManager.loadKDString("不存在可分割改制的数据。", "SegResLookLogHelper_1", "bd-mpdm-business"));
        }

    }

    /**
     * 展示分割改制日志页面
     */
    public static void showSegResLogPage(IFormView view, String id, boolean hasPermission) {
        // Ids that are not numeric strings are ignored with no message, which guards the
        // Long.parseLong call below.
        if (!StringUtils.isNumberString(id)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("pom_segres_log_order");
        formShowParameter.setPkId(Long.parseLong(id));
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // PERM_IGNORE_CHECKAPP is set only when the caller passes hasPermission; otherwise the
        // form opens without it.
        if (hasPermission) {
            formShowParameter.setCustomParam("PERM_IGNORE_CHECKAPP", true);
        }
        view.showForm(formShowParameter);
    }

    /**
     * Builds the background job shown by showSyncProcess: form settings for the progress page plus
     * a realtime job whose only parameter is the id string.
     */
    public static JobFormInfo getSegResJobFormInfo(IFormView view, String idStr) {
        JobFormInfo jobFormInfo = new JobFormInfo();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String capstr = ResManager.loadKDString("分割改制进度", "SegResProgressFormEdit_2",
                "bd-mpdm-formplugin");
        // The caption is followed by the current time as fourteen digits (year, month, day, hour,
        // minute, second), and the same title also names the job.
        String title = capstr + sdf.format(new Date());
        jobFormInfo.setCaption(title);
        // 后台任务是否可放入后台执行
        jobFormInfo.setCanBackground(true);
        // 后台任务是否可终止
        jobFormInfo.setCanStop(true);
        // The click handler is named by a class-name string, so that class must be loadable at
        // runtime.
        jobFormInfo.setClickClassName("kd.bd.mpdm.formplugin.segresbench.SegResScheduleClickPlugin");
        // Root and parent page ids link the job form back to the calling view's pages.
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());

        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        String serviceAppId = view.getFormShowParameter().getServiceAppId();
        jobInfo.setAppId(serviceAppId);
        // The job runs in realtime as the current user, in the current language, under the calling
        // form's service app id.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(title);
        jobInfo.setRunByLang(Lang.get());
        // The executor is named by a class-name string; the parameter map set below is what the
        // job receives.
        jobInfo.setTaskClassname("kd.bd.mpdm.business.splitandrestruct.task.SegResTaskScheduleExcutor");
        Map<String, Object> params = new HashMap<>(2);
        params.put("segResBillIds", idStr);
        jobInfo.setParams(params);
        jobFormInfo.setJobInfo(jobInfo);

        return jobFormInfo;
    }
}
