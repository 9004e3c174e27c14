/*
 * Marked deprecated; toggles normal bar display. It reads normalbarsshow from the view model,
 * updates the cached view scheme and global model for the page, and sends a
 * gtRefreshNormalBarsShow message carrying the flag to the ganttctl control.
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
 * 
 * @Description  是否显示横道图
 */
@Deprecated
public class BarShowCommand extends AbstractGanttCommand {

	@Override
	public void execute(GanttCommandContext ctx) throws KDBizException {

		Boolean normalBarsShow = (Boolean) ctx.getView().getModel().getValue("normalbarsshow");
		Map<String, Object> resultMap = GanttUtils.getReResult("gtRefreshNormalBarsShow");
		resultMap.put("success", Boolean.TRUE);
		resultMap.put("normalBarsShow", normalBarsShow);
		String pageId = ctx.getView().getPageId();
		// Both cached objects are assumed present for the page id and the flag is set on each. The
		// viewSchem key is then rewritten with the global model's own scheme, so the instance
		// loaded on this line is not itself written back.
		GanttViewSchemModel viewSchemModel = (GanttViewSchemModel)GanttCacheUtils.getCacheBigObject(pageId, "viewSchem");
		GanttGlobalModel model = (GanttGlobalModel)GanttCacheUtils.getCacheBigObject(pageId, "model");
		viewSchemModel.setNormalBarsShow(normalBarsShow);
		model.getViewSchem().setNormalBarsShow(normalBarsShow);
		GanttCacheUtils.cacheBigObject(pageId, "model", model);
		GanttCacheUtils.cacheBigObject(pageId, "viewSchem", model.getViewSchem());
		GanttUtils.sendGanttMessage(ctx.getView(), "ganttctl", resultMap);
	}
	
	
	 @Override
	    public String getCommondName() {
	        return ResManager.loadKDString("横道显示", "BarShowCommand_0", "bd-mpdm-gantt", new Object[0]);
	    }
	    
	    @Override
	    public String getCommondNumber() {
	        return "barshow";
	    }

}
