/*
 * Saves the Gantt table's initial width and spreads it to the cached data. The page show config
 * gets the new width, is stored as user config and is cached under pageShowSet. Each data model
 * type's cached view scheme is then synced with that config and placed back into its cached global
 * model. A missing width or print view mode returns without changes.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;

/**
 * @Description 更改表格初始宽度
 */
public class ChangeInitTableWidthCommand extends AbstractGanttCommand {
	@Override
	public void execute(GanttCommandContext ctx) throws KDBizException {
		ListView view = (ListView) ctx.getView();
		String args = ctx.geteArgs();
		JSONObject jsonObj = JSON.parseObject(args);
		Integer width = JSON.parseObject(jsonObj.getString("width"), Integer.class);

		if (width == null) {
			return;
		}

		// 打印模式不保存表格宽度
		Object printView = view.getFormShowParameter().getCustomParam("printview");
		if (printView != null) {
			return;
		}

		// The config is read from the user's stored settings for this list view, so only
		// initTableWidth changes here and other settings keep their stored values.
		GanttPageShowModel config = GanttUserConfigUtils.getPageShowSet(view);
		config.setInitTableWidth(width);
		GanttUserConfigUtils.setConfig(view, config);
		GanttCacheUtils.cacheBigObject(view.getPageId(), "pageShowSet", config);

		// 同步更新表格列参数
		String pageId = view.getPageId();
		List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(pageId);

		for (String dataModelType : dataModelTypeList) {
			GanttViewSchemModel viewSchemModel = (GanttViewSchemModel) GanttCacheUtils
					.getCacheBigObjectWithDataModel(view.getPageCache(), dataModelType, "viewSchem");
			GanttGlobalModel globalModel = (GanttGlobalModel) GanttCacheUtils
					.getCacheBigObjectWithDataModel(view.getPageCache(), dataModelType, "model");
			// copyProperties receives the cached view scheme and the updated config. The view
			// scheme is then set on the global model and both are re-cached, keeping the model and
			// the standalone viewSchem entry consistent for this data model type.
			GanttDataUtils.copyProperties(viewSchemModel, config);
			globalModel.setViewSchem(viewSchemModel);

			GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType, "model", globalModel);
			GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType, "viewSchem",
					viewSchemModel);
		}

	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("更改表格宽度", "ChangeInitTableWidthCommand_0", "bd-mpdm-gantt",
				new Object[0]);
	}

	@Override
	public String getCommondNumber() {
		return "changeInitTableWidth";
	}
}
