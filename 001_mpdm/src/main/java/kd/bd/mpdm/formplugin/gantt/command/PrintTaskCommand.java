/*
 * Sends a direct print request to the Gantt controls. It first reads the printer id from the
 * current user's saved print setting for this bill form. If there is none, it shows a notification
 * and stops. Otherwise it sends a gtPrintType message to each control registered for the page and
 * records preAction print in the page cache.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * @Description 打印事件
 */
public class PrintTaskCommand extends AbstractGanttCommand {
	
	@Override
	public void execute(GanttCommandContext ctx) {

		// The model types and their control keys are loaded before the printer check, but they are
		// used only once a printer is set.
		List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(ctx.getPageCache().getPageId());
		Map<String, String> modelTypeToCtrlMap = GanttDataUtils.getModelTypeToCtrlMap(ctx.getPageCache().getPageId());


		Object printer = this.getDefaultPrinter(ctx);
		// With no setting saved, getPrintSetting returns an empty map, so the printer is null and
		// no message is sent.
		if (printer == null) {
			// 请在打印设置中设置默认打印机，即可直接打印。
			String message = ResManager.loadKDString("请在打印设置中设置默认打印机，即可直接打印。", "PrintTaskCommand_5",
					"bd-mpdm-gantt", new Object[0]);
			ctx.getView().showErrorNotification(message);
			return;
		}

		for (String dataModelType : dataModelTypeList) {
			String ganttCtl = modelTypeToCtrlMap.get(dataModelType);

			Map<String, Object> resultMap = GanttUtils.getReResult("gtPrintType");
			resultMap.put("success", Boolean.TRUE);
			// A new nanoTime value is sent each time, so repeated print requests carry different
			// messages.
			resultMap.put("message", Long.toString(System.nanoTime()));
			GanttUtils.sendGanttMessage(ctx.getView(), ganttCtl, resultMap);
		}

		// preAction print marks this as a direct print, as opposed to the printpre value used for
		// preview.
		ctx.getPageCache().put("preAction", "print");
	}


	/**
	 * 获取默认打印机
	 */
	protected Object getDefaultPrinter(GanttCommandContext ctx) {

		Map<String, Object> printSetting = this.getPrintSetting(ctx);
		return printSetting.get("printerid");
	}

	/**
	 * The setting is read per user under the bill form id plus _printsetting. The JSON is parsed
	 * into a map, and blank data gives an empty map. The view must be a ListView.
	 */
	protected Map<String, Object> getPrintSetting(GanttCommandContext ctx) {
		ListView listview = (ListView) ctx.getView();
		String billformid = listview.getBillFormId();
		String configKey = billformid + "_printsetting";

		String userId = String.valueOf(RequestContext.get().getCurrUserId());
		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), configKey);

		if (StringUtils.isNotBlank(settingData)) {
			return (Map<String, Object>) SerializationUtils.fromJsonString(settingData, Map.class);
		} else {
			return new HashMap<>();
		}
	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("打印", "PrintTaskCommand_0", "bd-mpdm-gantt", new Object[0]);
	}
	
	@Override
	public String getCommondNumber() {
		return "print";
	}
}
