/*
 * Toggles whether empty bars are shown on the Gantt chart. The emptybarsshow value is read from
 * the form model and written into two places: the cached view scheme and the view scheme held
 * inside the cached global model for this page. Both objects are then re-cached, and a
 * gtRefreshEmptyBarsShow message carrying the flag is sent to the ganttctl control.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * @Description 空横道显示事件
 */
@Deprecated
public class EmptyBarShowCommand extends AbstractGanttCommand {

	@Override
	public void execute(GanttCommandContext ctx) throws KDBizException {

		Boolean emptyBarsShow = (Boolean) ctx.getView().getModel().getValue("emptybarsshow");

		Map<String, Object> resultMap = GanttUtils.getReResult("gtRefreshEmptyBarsShow");
		resultMap.put("success", Boolean.TRUE);
		resultMap.put("emptyBarsShow", emptyBarsShow);

		String pageId = ctx.getView().getPageId();
		GanttViewSchemModel viewSchemModel = (GanttViewSchemModel) GanttCacheUtils.getCacheBigObject(pageId,
				"viewSchem");
		GanttGlobalModel model = (GanttGlobalModel) GanttCacheUtils.getCacheBigObject(pageId,
				"model");

		// Both copies of the scheme are updated because the view scheme and the global model are
		// cached as separate objects under the same page id.
		viewSchemModel.setEmptyBarsShow(emptyBarsShow);
		model.getViewSchem().setEmptyBarsShow(emptyBarsShow);
		GanttCacheUtils.cacheBigObject(pageId, "model", model);
		// The viewSchem entry is replaced with the model's own scheme object, not with the
		// separately loaded viewSchemModel.
		GanttCacheUtils.cacheBigObject(pageId, "viewSchem", model.getViewSchem());

		GanttUtils.sendGanttMessage(ctx.getView(), "ganttctl", resultMap);

	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("空横道显示", "EmptyBarShowCommand_0", "bd-mpdm-gantt", new Object[0]);
	}

	@Override
	public String getCommondNumber() {
		return "emptybarshow";
	}
}
