/*
 * Drives a progress page for a segmentation-rework background job, whose description arrives as a
 * JSON custom form parameter. Each progress-bar tick first checks that the job carries
 * segResBillIds. It then dispatches the job if no task id is cached yet, or otherwise polls the
 * scheduler for the task's progress. On dispatch it creates a log record linked to every source
 * bill and caches the task id and log id in the page cache, which also holds the started, finished
 * and sent-to-background flags. The stop and background buttons open confirmations whose answers
 * return through confirmCallBack, and beforeClosed decides whether a close may go ahead.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.botp.BotpLink;
import kd.bd.mpdm.common.botp.BotpLinkRow;
import kd.bd.mpdm.common.botp.SimpleBotpLinkFixUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

public class SegResProgressFormEdit extends AbstractFormPlugin
        implements ProgresssListener {
	/**
	 * Page-cache key set to "true" once the user sends the task to the background; beforeClosed
	 * then skips returning the log id to the parent.
	 */
	private static final String DO_BACKGROUND = "dobackground";
	private static final String CACHEKEY_ISSTART = "isstart";
	private static final String CACHEKEY_ISFINISHED = "isfinished";
	private static final String KEY_PROGRESSBAR = "progressbarap";
	private static final String KEY_LBLPROGRESS = "lblprogress";
	private static final String KEY_STOP = "btnstop";
	private static final String KEY_MIN = "btnmin";
	private static final String CONFIRMACTIONID_STOP = "continue_stop";
	private static final String CONFIRMACTIONID_BACKGROUND = "continue_background";
	/**
	 * Set by closeForm so that a close the page starts itself is not cancelled by beforeClosed.
	 */
	private boolean isClosed = false;
	/**
	 * Deserialized on first use by getJobFormInfo and reused after that.
	 */
	private JobFormInfo jobFormInfo;

	public SegResProgressFormEdit() {
	}

	/**
	 * Makes this plugin the bar's progress listener so onProgress runs on each tick.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.addProgressListener(this);
		this.addClickListeners(new String[] { "btnstop", "btnmin" });
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Starting the bar begins the ticks that drive onProgress, which is where the task is
		// actually dispatched.
		this.startBar();
		// Both buttons stay hidden until a task exists; setButtonVisible reveals each one
		// according to the job's flags.
		this.getView().setVisible(Boolean.FALSE, new String[] { "btnstop", "btnmin" });
		String taskId = this.getTaskId();
		if (StringUtils.isBlank(taskId)) {
			this.setProgressDesc(
					ResManager.loadKDString("准备启动任务", "TaskProgressFormEdit_1", "bos-schedule-form", new Object[0]));
		} else {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			int progress = taskInfo.getProgress();
			// Capped at 99 so the bar reaches 100 only in complete, just before the page closes;
			// for example, a reported 100 shows as 99.
			if (progress >= 100) {
				progress = 99;
			}

			ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
			bar.setPercent(progress);
			this.setProgressDesc(taskInfo.getDesc());
			JobFormInfo jobFormInfo = this.getJobFormInfo();
			if (jobFormInfo != null) {
				this.setButtonVisible(jobFormInfo);
			}
		}

	}

	/**
	 * Each tick marks the page started and validates the job parameters, then either dispatches
	 * the task when no task id is cached or polls the cached task.
	 */
	public void onProgress(ProgressEvent e) {
		String taskId = this.getTaskId();
		// Set even when init then fails, so beforeClosed no longer cancels the close.
		this.setStart(true);
		if (!this.init()) {
			return;
		}
		if (StringUtils.isBlank(taskId)) {
			// dispatchTask caches the task id, so later ticks take the polling branch instead.
			this.dispatchTask();
			return;
		} else if (StringUtils.isBlank(taskId)) {
			return;
		} else {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			if (taskInfo.isTaskEnd()) {
				// complete needs two ticks to finish: the first holds the bar at 99 and the second
				// closes the page.
				this.complete(taskInfo, e);
			} else {
				int progress = taskInfo.getProgress();
				if (progress >= 100) {
					progress = 99;
				}

				String desc = taskInfo.getDesc();
				e.setProgress(progress);
				// A blank description keeps the previous label text.
				if (StringUtils.isNotBlank(desc)) {
					this.setProgressDesc(desc);
				}
			}

		}
	}

	public void click(EventObject e) {
		Control source = (Control) e.getSource();
		if (StringUtils.equals(source.getKey(), "btnstop")) {
			this.stop();
		} else if (StringUtils.equals(source.getKey(), "btnmin")) {
			this.tranBackground();
		}

	}

	/**
	 * The close is cancelled before the first tick. Once the task has finished, the close goes
	 * ahead and returns the log id unless the page was sent to the background. While a task is
	 * running and the page did not close itself, the close is cancelled, and a stoppable job shows
	 * the stop confirmation instead.
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (!this.isStart()) {
			e.setCancel(true);
			return;
		}
		if (isFinished()) {
			if (StringUtils.isEmpty(getPageCache().get(DO_BACKGROUND))) {
				this.getView().returnDataToParent(this.getPageCache().get("logid"));
			}
			return;
		}
		JobFormInfo jobFormInfo = this.getJobFormInfo();
		if (jobFormInfo != null && !StringUtils.isBlank(this.getTaskId()) && !this.isClosed) {
			if (jobFormInfo.isCanStop()) {
				this.stop();
				e.setCancel(true);
			} else {
				e.setCancel(true);
			}

		}
	}

	/**
	 * Any answer other than Yes restarts the bar that stop or tranBackground paused; a Yes with
	 * any callback id other than continue_background is treated as a stop.
	 */
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		if (evt.getResult() != MessageBoxResult.Yes) {
			this.startBar();
		} else if (StringUtils.equals(evt.getCallBackId(), "continue_background")) {
			this.doTranBackground();
		} else {
			this.doStop();
		}

	}

	/**
	 * Returns true only when the job has a non-blank segResBillIds parameter; otherwise it stops
	 * the bar and shows the failure text and an error, so nothing is dispatched.
	 */
	private boolean init() {
		JobInfo jobInfo = this.getJobInfo();
		if (jobInfo != null && jobInfo.getParams() != null
				&& !StringUtils.isBlank(jobInfo.getParams().get("segResBillIds"))) {
			return true;
		} else {
			this.stopBar();
			this.setProgressDesc(
					ResManager.loadKDString("任务启动失败", "TaskProgressFormEdit_2", "bos-schedule-form", new Object[0]));
			String errMsg = ResManager.loadKDString("分割改制执行出错，缺少任务参数",
					"TaskProgressFormEdit_2", "bos-schedule-form", new Object[0]);

			this.getView().showErrorNotification(errMsg);
			return false;
		}
	}

	/**
	 * Without job info nothing is dispatched and the task id stays blank.
	 */
	private void dispatchTask() {
		JobFormInfo jobFormInfo = this.getJobFormInfo();
		if (null != jobFormInfo) {
			this.createLogAndStartTask(jobFormInfo);
			this.setButtonVisible(jobFormInfo);
		}
	}

	/**
	 * Runs in its own transaction. On any exception the transaction is rolled back. An exception
	 * before dispatch leaves the task id uncached, so the next tick dispatches again.
	 */
	private void createLogAndStartTask(JobFormInfo jobFormInfo) {
		JobInfo jobInfo = jobFormInfo.getJobInfo();
		String regResBillIds = (String) jobInfo.getParams().get("segResBillIds");
		try (final TXHandle tx = TX.requiresNew()) {
			try {
				// Generated first because it is both the log's primary key and the target id in
				// every link row.
				final Long logId = ID.genLongId();
				// 创建日志
				final DynamicObject log = new DynamicObject(
						MetadataServiceHelper.getDataEntityType("pom_segres_log_order"));
				log.set("id", logId);
				log.set("org", RequestContext.get().getOrgId());
				log.set("billno", ID.genStringId());
				log.set("createtime", new Date());
				log.set("creator", RequestContext.get().getCurrUserId());
				log.set("taskstatus", "0");
				// 建立源单单据关联
				List<Long> ids = Arrays.stream(regResBillIds.split(",")).map(Long::valueOf).collect(Collectors.toList());
				BotpLink botpLink = new BotpLink("pom_segres_log_order", "entryentity", "pom_segresbill",
						"diffreturnstockentry");
				List<BotpLinkRow> botpLinks = new ArrayList<>(ids.size());
				for (Long billId : ids) {
					BotpLinkRow linkRow = new BotpLinkRow();
					linkRow.setTid(log.getLong("id"));
					linkRow.setTbillId(log.getLong("id"));
					linkRow.setSid(billId);
					linkRow.setSbillId(billId);
					linkRow.setSeq(1);
					botpLinks.add(linkRow);
				}
				botpLink.setEntryLinkRows(botpLinks);
				SimpleBotpLinkFixUtils.fixBotpLink(Collections.singletonList(botpLink), false);
				// Put into the job parameters before dispatch so that the running job receives the
				// log id.
				jobInfo.getParams().put("logid", logId);
				final String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
				// Cached right after dispatch so the next tick polls this task instead of
				// dispatching again.
				this.getPageCache().put("taskid", taskId);
				log.set("taskid", taskId);
				SaveServiceHelper.save(new DynamicObject[] { log });
				// Cached for beforeClosed, which returns it to the parent form once the task
				// finishes.
				this.getPageCache().put("logid", log.getString("id"));
			} catch (Exception e1) {
				tx.markRollback();
				String errMsg = ResManager.loadKDString("分割改制任务执行异常:%1$s",
						"TaskProgressFormEdit_2", "bos-schedule-form", new Object[0]);
				this.getView().showErrorNotification(String.format(errMsg, e1.getMessage()));
			}
		}
	}

	/**
	 * Pauses the bar while the confirmation is open; confirmCallBack resumes it on cancel or calls
	 * doTranBackground on Yes.
	 */
	private void tranBackground() {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_background", this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("取消", "TaskProgressFormEdit_7", "bos-schedule-form", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("后台执行", "TaskProgressFormEdit_8", "bos-schedule-form", new Object[0]));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要转入后台执行？",
				"TaskProgressFormEdit_9", "bos-schedule-form", new Object[0]);
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
		this.stopBar();
	}

	private void doTranBackground() {
		// Set before closing because the close triggers beforeClosed, which must then skip
		// returning the log id.
		getPageCache().put(DO_BACKGROUND, Boolean.TRUE.toString());
		try {
			this.closeForm();
		} catch (Exception e) {
			String errMsg = ResManager.loadKDString("关闭进度页面存在异常:%1$s",
					"TaskProgressFormEdit_2", "bos-schedule-form", new Object[0]);
			this.getView().showErrorNotification(String.format(errMsg, e.getMessage()));
		}
		String taskId = this.getTaskId();
		if (StringUtils.isBlank(taskId)) {
			return;
		}
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		// Registers the task with client-side tracking and starts one background monitor thread
		// for it, only if the task is not already registered.
		if (!TaskClientProxy.isExistTask(taskId)) {
			TaskClientProxy.addTask(this.getView(), this.getJobFormInfo(), taskInfo);
			BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(),
					this.getJobFormInfo(), taskId);
			ThreadPools.executeOnce("BOSSchedule-task-background-monitor", subscriber);
		}

	}

	/**
	 * The first call after the task ends records the finished flag, shows an ended or aborted
	 * message and holds the bar at 99. The next call, seeing the flag already set, stops the bar,
	 * sets 100 and closes the page. A FAILED status instead shows an error and stops the bar,
	 * leaving the page open.
	 */
	private void complete(TaskInfo taskInfo, ProgressEvent e) {
		// Read before setFinished so that it reflects the state from the previous tick.
		boolean isFinished = this.isFinished();
		this.setFinished(true);
		if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
			String errMsg = ResManager.loadKDString("分割改制执行出错，请查看分割改制日志",
					"TaskProgressFormEdit_2", "bos-schedule-form", new Object[0]);
			this.getView().showErrorNotification(errMsg);
			this.stopBar();
			return;
		} else {
			if (!isFinished) {
				String msg;
				if (StringUtils.equalsIgnoreCase("ABORTED", taskInfo.getStatus())) {
					msg = ResManager.loadKDString("任务已终止", "TaskProgressFormEdit_10", "bos-schedule-form",
							new Object[0]);
				} else {
					msg = ResManager.loadKDString("任务执行完毕", "TaskProgressFormEdit_3", "bos-schedule-form",
							new Object[0]);
				}

				this.setProgressDesc(msg);
				e.setProgress(99);
				return;
			}

			this.stopBar();
			e.setProgress(100);
			this.closeForm();

		}

	}

	private void startBar() {
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.start();
	}

	private void stopBar() {
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.stop();
	}

	/**
	 * The flag is set before closing so beforeClosed lets this close through; the task's progress
	 * page id is also cleared.
	 */
	private void closeForm() {
		this.isClosed = true;
		TaskClientProxy.setProgressPageId(this.getTaskId(), "");
		this.getView().close();
	}

	/**
	 * Pauses the bar while the confirmation is open; a Yes answer routes to doStop through
	 * confirmCallBack.
	 */
	private void stop() {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_stop", this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("继续执行", "TaskProgressFormEdit_4", "bos-schedule-form", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("终止执行", "TaskProgressFormEdit_5", "bos-schedule-form", new Object[0]));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要终止执行？",
				"TaskProgressFormEdit_6", "bos-schedule-form", new Object[0]);
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
		this.stopBar();
	}

	private void doStop() {
		// Restarts the bar that stop paused, so ticks keep polling the task after the stop
		// request.
		this.startBar();
		String taskId = this.getTaskId();
		if (StringUtils.isBlank(taskId)) {
			return;
		}

		ScheduleServiceHelper.stopTask(taskId);
		TaskClientProxy.suspend(this.getJobFormInfo(), taskId);
	}

	private void setProgressDesc(String desc) {
		Label lblDesc = (Label) this.getControl("lblprogress");
		lblDesc.setText(desc);
	}

	/**
	 * A button the job does not allow stays hidden from afterBindData.
	 */
	private void setButtonVisible(JobFormInfo jobFormInfo) {
		if (jobFormInfo.isCanStop()) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "btnstop" });
		}

		if (jobFormInfo.isCanBackground()) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "btnmin" });
		}

	}

	/**
	 * Returns null when the form has no jobFormInfo parameter.
	 */
	private JobInfo getJobInfo() {
		if (jobFormInfo == null) {
			jobFormInfo = getJobFormInfo();
		}
		if (jobFormInfo == null) {
			return null;
		}
		return jobFormInfo.getJobInfo();
	}

	/**
	 * Returns null while the parameter is blank; otherwise the JSON is parsed once and kept in the
	 * field.
	 */
	private JobFormInfo getJobFormInfo() {
		if (jobFormInfo == null) {
			String str = (String) this.getView().getFormShowParameter().getCustomParam("jobFormInfo");
			if (StringUtils.isBlank(str)) {
				return null;
			}
			jobFormInfo = SerializationUtils.fromJsonString(str, JobFormInfo.class);
		}
		return jobFormInfo;
	}

	private String getTaskId() {
		return this.getPageCache().get("taskid");
	}

	/**
	 * A missing or blank value reads as false; otherwise Boolean.parseBoolean applies, so only
	 * "true" in any letter case counts.
	 */
	private boolean isStart() {
		String start = this.getPageCache().get("isstart");
		if (StringUtils.isBlank(start)) {
			return false;
		} else {
			return Boolean.parseBoolean(start);
		}
	}

	private void setStart(boolean start) {
		this.getPageCache().put("isstart", String.valueOf(start));
	}

	private boolean isFinished() {
		String finished = this.getPageCache().get("isfinished");
		if (StringUtils.isBlank(finished)) {
			return false;
		} else {
			return Boolean.parseBoolean(finished);
		}
	}

	private void setFinished(boolean finished) {
		this.getPageCache().put("isfinished", String.valueOf(finished));
	}

}
