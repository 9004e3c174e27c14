/*
 * Serves scroll loading for whichever Gantt control raised the event. It finds the data model type
 * mapped to that control and loads that model's cached build context, row list, task list, data
 * map and empty-bar list. It computes the next window from the cached treeIndex and the page size,
 * then passes the lists to GanttUtils.getNextPageData. The same list objects are sent back in a
 * gtLoadContent message.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 滚动加载事件
 */
public class GetNextDataCommand extends AbstractGanttCommand {

	@Override
	public void execute(GanttCommandContext ctx) {
		// Maps each data model type, which is the key that separates all cache entries, to the key
		// of the control that displays it.
		Map<String, String> modelTypeToCtrlMap = GanttDataUtils.getModelTypeToCtrlMap(ctx.getPageCache().getPageId());

		for (Map.Entry<String, String> modelTypeToCtrlEntry : modelTypeToCtrlMap.entrySet()) {

			// 确认触发滚动的甘特图控件，避免每个甘特图都处理一遍
			if (!StringUtils.equals(ctx.getFilterArg().getCtlKey(), modelTypeToCtrlEntry.getValue())) {
				continue;
			}

			// 所有的缓存区分标识
			String dataModel = modelTypeToCtrlEntry.getKey();

			GanttBuildContext context = (GanttBuildContext) GanttCacheUtils.getCacheBigObjectWithDataModel(ctx.getPageCache(),
					dataModel, "ganttBuildContext");

			List<GanttRowDataModel> ganttRowDataModelList = (List<GanttRowDataModel>) GanttCacheUtils
					.getCacheBigObjectWithDataModel(ctx.getPageCache(), dataModel, "dataList");
			List<GanttTaskModel> ganttTaskModels = (List<GanttTaskModel>) GanttCacheUtils
					.getCacheBigObjectWithDataModel(ctx.getPageCache(), dataModel, "taskDataList");
			Map<String, Object> dataListMap = (Map<String, Object>) GanttCacheUtils
					.getCacheBigObjectWithDataModel(ctx.getPageCache(), dataModel, "dataListMap");
			List<GanttTaskModel> emptyTaskList = (List<GanttTaskModel>) GanttCacheUtils
					.getCacheBigObjectWithDataModel(ctx.getPageCache(), dataModel, "emptyTaskDataList");
			// A missing or empty cached empty-bar list is replaced with a new list, so the
			// response always carries a list.
			emptyTaskList = CollectionUtils.isEmpty(emptyTaskList) ? new ArrayList<>() : emptyTaskList;

			// 根据树的格多少判读加载多少的数据
			String treeIndexStr = GanttCacheUtils.getCacheWithDataModel(ctx.getPageCache(), dataModel, "treeIndex");
			// The window starts at the number of rows already loaded and spans one page. For
			// example, treeIndex 40 with a page size of 20 gives rows 40 to 60.
			int startIndex = Integer.parseInt(treeIndexStr);
			int endIndex = context.getPageSize() + startIndex;

			// The false argument and the cached lists are passed straight to the shared helper;
			// the response below sends these same objects after the call.
			GanttUtils.getNextPageData(context, ganttRowDataModelList, ganttTaskModels, dataListMap, startIndex, endIndex, false);

			Map<String, Object> groupData = new HashMap<>(5);

			// 组装下一页数据
			groupData.put("dataList", ganttRowDataModelList);
			groupData.put("taskDataList", ganttTaskModels);
			groupData.put("hasNext", context.getHasNext());
			groupData.put("dataListMap", dataListMap);
			groupData.put("emptyBarsList", emptyTaskList);

				Map<String, Object> reResult = GanttUtils.getReResult("gtLoadContent");
				reResult.put("success",Boolean.TRUE);
				Map<String, Object> dataMap = new HashMap<>(1);
				dataMap.put("pageData",groupData);
				reResult.put("data",dataMap);

				GanttUtils.sendGanttMessage(ctx.getView(), ctx.getFilterArg().getCtlKey(), reResult);
				// Only one control can match the triggering key, so the loop stops after the first
				// response.
				break;
			}

		}

		@Override
		public String getCommondName () {
			return ResManager.loadKDString("获取下一页数据", "GetNextDataCommand_0", "bd-mpdm-gantt", new Object[0]);
		}

		@Override
		public String getCommondNumber () {
			return "loadContent";
		}
	}
