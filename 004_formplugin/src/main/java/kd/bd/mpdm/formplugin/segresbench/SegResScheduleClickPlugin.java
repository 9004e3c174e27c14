/*
 * Handles a click on a segmentation-rework task in the client task list. It finds the log record
 * whose taskid matches the clicked task. If one exists, it opens that log read-only in a new main
 * tab and then releases the client-side task entry.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClickProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.QueryServiceHelper;

public class SegResScheduleClickPlugin extends AbstractTaskClick {
	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = queryTask();
		DynamicObject logObj = QueryServiceHelper.queryOne("pom_segres_log_order", "id",
				new QFilter("taskid", "=", taskInfo.getId()).toArray());
		// When no log matches, nothing is shown and the task entry is kept.
		if (Objects.nonNull(logObj)) {
			this.showLogForm(logObj.get("id"));
			this.releaseClientTask();
		}
	}

	private void showLogForm(Object pkValue) {
		JobFormInfo jobFormInfo = this.getJobFormInfo();
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("pom_segres_log_order");
		formShowParameter.setPkId(pkValue);
		formShowParameter.setStatus(OperationStatus.VIEW);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Shows the log from the page that started the job when that page is still found,
		// otherwise from the main view, and then sends the action through the main view.
		IFormView parentView = this.getMainView().getView(jobFormInfo.getParentPageId());
		if (parentView == null) {
			parentView = this.getMainView();
		}

		parentView.showForm(formShowParameter);
		this.getMainView().sendFormAction(parentView);
	}

	private void releaseClientTask() {
		TaskClickProxy taskClickProxy = new TaskClickProxy(this.getMainView(), this.getTaskId());
		taskClickProxy.release();
	}
}
