/*
 * Saves a Gantt table column's new width. It persists the width in the user config, then patches
 * that column in the cached global model of every data model type for the page so later renders
 * use it. Nothing is saved when width is missing or the page is opened as a print view.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttColModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;

/**
 * @Description 更改列宽
 */
public class ChangeColumnsWidthCommand extends AbstractGanttCommand {
	@Override
	public void execute(GanttCommandContext ctx) throws KDBizException {

		ListView view = (ListView) ctx.getView();
		String args = ctx.geteArgs();
		JSONObject jsonObj = JSON.parseObject(args);
		// Args look like {"width":120,"index":2}, which sets the third column to 120; index must
		// be a valid position in every cached model's column list.
		Integer width = JSON.parseObject(jsonObj.getString("width"), Integer.class);
		Integer index = JSON.parseObject(jsonObj.getString("index"), Integer.class);

		if (width == null) {
			return;
		}

		// 打印模式不保存列宽
		Object printView = view.getFormShowParameter().getCustomParam("printview");
		if (printView != null) {
			return;
		}

		GanttUserConfigUtils.setColumsWidth(view, index, width);

		// 同步更新表格列参数
		String pageId = view.getPageId();
		List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(pageId);

		// Each data model type keeps its own cached model, so each one is loaded, patched at the
		// same index and written back.
		for (String dataModelType : dataModelTypeList) {
			GanttGlobalModel globalModel = (GanttGlobalModel) GanttCacheUtils
					.getCacheBigObjectWithDataModel(view.getPageCache(), dataModelType, "model");
			List<GanttColModel> columns = globalModel.getColumns();
			columns.get(index).setColWidth(width);
			GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType, "model", globalModel);

		}
	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("更改列宽度", "ChangeColumnsWidthCommand_0", "bd-mpdm-gantt", new Object[0]);
	}

	@Override
	public String getCommondNumber() {
		return "changeColumnsWidth";
	}
}
