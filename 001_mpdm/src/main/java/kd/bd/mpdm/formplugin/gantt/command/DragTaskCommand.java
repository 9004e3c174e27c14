/*
 * Handles dragging a Gantt bar to move it by running the drag command class registered for the
 * task's entity. It follows the same steps as the adjust command but resolves through
 * getDragCommand: parse the item, resolve the class from meta key and bill form id, reject
 * resource plan items not mapped to the entry_repair section times, then delegate. A blank class
 * name throws KDBizException.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskMoveSingleton;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;

/**
 * 
 * @Description 拖拽调整
 */
public class DragTaskCommand extends AbstractGanttCommand {

	private static String ITEM = "item";
	private static String RESOURCE_ENTITY = "pmpd_resourceplan";

	@Override
	public void execute(GanttCommandContext ctx) {

		String args = ctx.geteArgs();
		JSONObject jsonObj = JSON.parseObject(args);
		// The item property of the args holds the dragged bar as JSON, read into a GanttTaskModel
		// whose meta key and time field mappings drive the checks below.
		GanttTaskModel taskModel = JSON.parseObject(jsonObj.getString(ITEM), GanttTaskModel.class);
		ListShowParameter formShowParameter = (ListShowParameter) ctx.getView().getFormShowParameter();
		String billFormId = formShowParameter.getBillFormId();

		String className = GanttTaskMoveSingleton.getSingleInstance().getDragCommand(taskModel.getMetaKey(),
				billFormId);

		if (StringUtils.isNotBlank(className)) {

			// Resource plan bars may be dragged only when start and end map to
			// entry_repair.sectionstarttime and entry_repair.sectionendtime; otherwise the same
			// message used for a missing registration is thrown.
			if (StringUtils.equals(RESOURCE_ENTITY, taskModel.getMetaKey())) {
				String startTimeToField = taskModel.getStarttimeToField();
				String endTimeToField = taskModel.getEndtimeToField();

				boolean isSectionTimeField = StringUtils.equals("entry_repair.sectionstarttime", startTimeToField)
						&& StringUtils.equals("entry_repair.sectionendtime", endTimeToField);
				if (!isSectionTimeField) {
					throw new KDBizException(ResManager.loadKDString("注册实体拖拽类。", "DragTaskCommand_1",
							"bd-mpdm-gantt", new Object[0]));
				}
			}
			registerExtcute(ctx, className);

			return;
		}
		throw new KDBizException(
				ResManager.loadKDString("注册实体拖拽类。", "DragTaskCommand_1", "bd-mpdm-gantt", new Object[0]));

	}

	/**
	 * Instantiates the registered class by name and runs it on this context, doing nothing if the
	 * instance is not an AbstractGanttCommand. The finally block copies the delegate's log model
	 * and error message even if it throws.
	 */
	private void registerExtcute(GanttCommandContext ctx, String className) {

		Object classInstance = TypesContainer.createInstance(className);
		if (classInstance instanceof AbstractGanttCommand) {
			AbstractGanttCommand command = (AbstractGanttCommand) classInstance;
			try {
				command.execute(ctx);
			} finally {
				this.ganttLogModel = command.getGanttLogModel();
				this.errorMsg = command.getErrorMsg();
			}
		}

	}

	@Deprecated
	private void defaultExecute(GanttCommandContext ctx) {

	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("拖拽横道", "DragTaskCommand_0", "bd-mpdm-gantt", new Object[0]);
	}

	@Override
	public String getCommondNumber() {
		return "dragTask";
	}
}
