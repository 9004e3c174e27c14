/*
 * Opens print preview for the Gantt list. It looks up the template id in the current user's saved
 * print setting for this bill form. Without one, it shows an error and stops. Otherwise it opens
 * the mpdm_gantt_printing form as a modal dialog and records that form's page id. It then sends a
 * gtPrintType message to each Gantt control on the page and marks the page cache with preAction
 * printpre.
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
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * @Description 打印预览事件
 */
public class PrintPreCommand extends AbstractGanttCommand {

	@Override
	public void execute(GanttCommandContext ctx) throws KDBizException {

		// A missing setting yields an empty map, so the template id is null and preview is
		// refused.
		Object printpl = this.getDefaultPrinterTpl(ctx);
		// 判断是否作打印设置
		if (printpl == null) {
			// 无法打印预览，请重新设置打印模板。
			String message = ResManager.loadKDString("无法打印预览，请重新设置打印模板。", "PrintPreCommand_1",
					"bd-mpdm-gantt", new Object[] {});
			ctx.getView().showErrorNotification(message);
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("mpdm_gantt_printing");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("ServiceAppId", ctx.getView().getFormShowParameter().getServiceAppId());
		showParameter.getCustomParams().put("entityname",
				ctx.getView().getFormShowParameter().getFormConfig().getCaption().toString());
		// GenPicFinish starts as false; it takes one of two states, true or false, tracking
		// picture generation.
		showParameter.getCustomParams().put("GenPicFinish", false);// 生成图片状态包含两种状态true和false
		showParameter.setShowTitle(false);
		// The dialog's page id is stored so that later steps on this page can find the progress
		// form.
		ctx.getPageCache().put("ProgressFormPageId", showParameter.getPageId());

		ctx.getView().showForm(showParameter);

		String pageid = ctx.getView().getPageId();

		List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(pageid);
		Map<String, String> modelTypeToCtrlMap = GanttDataUtils.getModelTypeToCtrlMap(pageid);

		// 获取当前页面的视图
		IFormView formview = SessionManager.getCurrent().getView(pageid);

		for (String dataModelType : dataModelTypeList) {
			String ganttCtl = modelTypeToCtrlMap.get(dataModelType);

			Map<String, Object> resultMap = GanttUtils.getReResult("gtPrintType");
			resultMap.put("success", Boolean.TRUE);
			// The message is the current nanoTime, so each request carries a different value.
			resultMap.put("message", Long.toString(System.nanoTime()));
			GanttUtils.sendGanttMessage(formview, ganttCtl, resultMap);
		}

		// preAction tells later handling on this page that the request is a preview rather than a
		// direct print.
		formview.getPageCache().put("preAction", "printpre");// 打印预览方式
	}

	/**
	 * 获取默认的打印模板
	 */
	protected Object getDefaultPrinterTpl(GanttCommandContext ctx) {

		Map<String, Object> printSetting = this.getPrintSetting(ctx);
		return printSetting.get("templateid");
	}

	/**
	 * The setting is stored per user under the bill form id plus _printsetting. Its JSON is parsed
	 * into a map, and a blank setting gives an empty map instead of null. The view must be a
	 * ListView.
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
	public String getCommondNumber() {
		return "printpreview";
	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("打印预览", "PrintPreCommand_0", "bd-mpdm-gantt", new Object[0]);
	}
}
