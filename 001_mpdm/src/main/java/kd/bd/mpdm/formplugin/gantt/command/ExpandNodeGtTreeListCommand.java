/*
 * Expands or collapses one tree row of a Gantt area and sends the refreshed rows back to the
 * control. The clicked row comes from the filter JSON. The command then loads the visible row
 * list, the task list and the treeIndex count from the page cache, keyed by data model type and
 * area. It inserts or removes the row's children in that list and rebuilds the display data
 * through GanttDealDataUtils.dealData. It also records which rows are still collapsed. For the
 * paged area it trims the result back to the loaded page window.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.enums.GanttAreaTypeEnum;
import kd.bd.mpdm.common.gantt.enums.GanttRowTypeEnum;
import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildPreModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDealDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;

/**
 * @Description 树节点展开/折叠事件
 */
public class ExpandNodeGtTreeListCommand extends AbstractGanttCommand {

	@Override
	public void execute(GanttCommandContext ctx) {

		// Only objId, ganttType and the data model type of this parsed row are used; objId picks
		// the row to toggle.
		GanttRowDataModel rowModel = GanttUtils.getRowDataModel(ctx.getFilterArg().getFilterDataJson());

		String ganttType = rowModel.getGanttType();
		String objId = rowModel.getObjId();

		String dataListCacheKey = "dataList";
		String taskDataListCacheKey = "taskDataList";
		String unExpandKey = "unExpandIds";

		if (StringUtils.equals(ganttType, "todo")) {
			dataListCacheKey = "toDoDataList";
			taskDataListCacheKey = "toDoTaskDataList";
			unExpandKey = "toDoUnExpandIds";
		}

		List<GanttRowDataModel> ganttRowDataModelList = (List<GanttRowDataModel>) GanttCacheUtils
				.getCacheBigObjectWithDataModel(ctx.getView().getPageCache(), rowModel.getDataModelType(), dataListCacheKey);
		List<GanttTaskModel> ganttTaskModels = (List<GanttTaskModel>) GanttCacheUtils
				.getCacheBigObjectWithDataModel(ctx.getView().getPageCache(), rowModel.getDataModelType(), taskDataListCacheKey);
		String treeIndexStr = GanttCacheUtils.getCacheWithDataModel(ctx.getPageCache(),rowModel.getDataModelType(), "treeIndex");

		// treeIndex is the number of rows already loaded; it becomes the upper bound of the page
		// window.
		int endIndex = Integer.parseInt(treeIndexStr);
		int allSize = ganttRowDataModelList.size();

		for (int i = 0; i < ganttRowDataModelList.size(); i++) {
			GanttRowDataModel ganttRowDataModel = ganttRowDataModelList.get(i);
			// The list grows or shrinks inside this loop, so rows inserted at i + 1 are visited
			// next in the same pass.
			if (StringUtils.equals(ganttRowDataModel.getObjId(), objId)) {

				// 获取指定节点的所有子节点数量
				int size = 0;
				// Counts every descendant, not just direct children. For example, two children
				// where one has three children gives 2 + 3 = 5.
				size = getChildSize(ganttRowDataModel, size);

				// 计算指定节点数量的上限
				endIndex = endIndex + size;

				if (ganttRowDataModel.getIsExpand()) {
					ganttRowDataModel.setIsExpand(Boolean.FALSE);
					// Collapsing removes only the direct children here; deleteChildNodes then
					// removes deeper levels that an earlier expand had shown.
					ganttRowDataModelList.removeAll(ganttRowDataModel.getChildNodes());
					// 递归删除指定节点的子节点
					deleteChildNodes(ganttRowDataModel.getChildNodes(), ganttRowDataModelList);
				} else {
					ganttRowDataModel.setIsExpand(Boolean.TRUE);
					List<GanttRowDataModel> childNodes = ganttRowDataModel.getChildNodes();
					if(!CollectionUtils.isEmpty(childNodes)){
						// 递归改变指定节点的子节点折叠展开
						changeChildNodesExpand(childNodes);
					}
					// Children are inserted right after their parent, keeping the list in tree
					// display order.
					ganttRowDataModelList.addAll(i + 1, childNodes);
				}
			}
		}

		// 上限不超过原列表的数量
		endIndex = endIndex >= allSize ? allSize : endIndex;

		PageCache pageCache = (PageCache) ctx.getPageCache();
		GanttBuildContext ganttBuildContext = (GanttBuildContext)GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache,rowModel.getDataModelType(), "ganttBuildContext");
		GanttBuildPreModel preModel = GanttDealDataUtils.getPreModelByCache(pageCache, rowModel.getDataModelType());
		// The cached pre-model is flagged as an expand operation before it is handed to dealData
		// through the build context.
		preModel.setIsExpand(true);
		ganttBuildContext.setPreModel(preModel);

		Map<String, Object> stringObjectMap = GanttDealDataUtils.dealData(ganttRowDataModelList, ganttTaskModels, ganttBuildContext,
				GanttAreaTypeEnum.getByValue(ganttType));

		// 缓存中记录未展开的节点
		List<String> unExpandIds = new ArrayList<>(10);
		for (GanttRowDataModel ganttRowDataModel : ganttRowDataModelList) {
			List<GanttRowDataModel> childNodes = ganttRowDataModel.getChildNodes();
			// Only rows that are collapsed and have children are recorded; leaves are never listed
			// as unexpanded.
			if (!ganttRowDataModel.getIsExpand() && !CollectionUtils.isEmpty(childNodes)) {
				unExpandIds.add(ganttRowDataModel.getObjId());
			}
		}

		// Trimming applies only to the pageData area when more pages exist. Rows whose type is
		// TEXT are not counted against the window.
		if (ganttBuildContext.getHasNext() && StringUtils.equals(ganttType, "pageData")) {
			// 重新计算右侧甘特图内容
			// 切割掉满足重新计算的数据
			long count = ganttRowDataModelList.stream()
					.filter(x -> !StringUtils.equals(x.getRowType(), GanttRowTypeEnum.TEXT.getValue())).count();
			if (count > endIndex) {
				// subList returns a view of the first endIndex rows. Tasks are then kept only when
				// their groupId matches one of those row ids.
				ganttRowDataModelList = ganttRowDataModelList.subList(0, endIndex);
				Set<String> rowIdSet = ganttRowDataModelList.stream().map(x -> x.getId()).collect(Collectors.toSet());
				ganttTaskModels = ganttTaskModels.stream().filter(x -> rowIdSet.contains(x.getGroupId()))
						.collect(Collectors.toList());
			} else {
				// If the non-text rows fit in the window, there is nothing left to load, so
				// hasNext is switched off.
				ganttBuildContext.setHasNext(false);
			}
		}

		GanttCacheUtils.cacheBigObjectWithDataModel(ctx.getView().getPageCache(), rowModel.getDataModelType(), unExpandKey, unExpandIds);

		Map<String, Object> reResult = GanttUtils.getReResult("gtRefreshGanttData");
		reResult.put("success", Boolean.TRUE);
		Map<String, Object> pageData = new HashMap<>(3);
		pageData.put("dataList", ganttRowDataModelList);
		pageData.put("taskDataList", ganttTaskModels);
		pageData.put("hasNext", ganttBuildContext.getHasNext());
		pageData.putAll(stringObjectMap);
		// The payload is keyed by the area type, so the client can tell which area to refresh.
		reResult.put(ganttType, pageData);
		reResult.put("ganttType", ganttType);
		GanttUtils.sendGanttMessage(ctx.getView(), ctx.getFilterArg().getCtlKey(), reResult);
	}

	/**
	 * 递归获取子节点数量
	 */
	private int getChildSize(GanttRowDataModel ganttRowDataModel, int size) {
		List<GanttRowDataModel> childNodes = ganttRowDataModel.getChildNodes();
		if (!CollectionUtils.isEmpty(childNodes)) {
			// Adds the direct children, then recurses into each child, carrying the running total
			// through the size parameter.
			size = size + childNodes.size();
			for (GanttRowDataModel childNode : childNodes) {
				size = getChildSize(childNode, size);
			}
		}
		return size;
	}

	/**
	 * 递归删除展示列表中的子节点
	 */
	private void deleteChildNodes(List<GanttRowDataModel> rowDataModels, List<GanttRowDataModel> showList) {
		for (int i = 0; i < rowDataModels.size(); i++) {
			GanttRowDataModel ganttRowDataModel = rowDataModels.get(i);
			// Rows without children are skipped, since there is nothing below them to remove.
			if (ganttRowDataModel.getChildNodes() == null || !(ganttRowDataModel.getChildNodes().size() > 0)) {
				continue;
			}
			showList.removeAll(ganttRowDataModel.getChildNodes());
			deleteChildNodes(ganttRowDataModel.getChildNodes(), showList);
		}
	}

	/**
	 * Recursively sets every row in the given subtree to collapsed.
	 */
	private void changeChildNodesExpand(List<GanttRowDataModel> rowDataModels) {
		for (int i = 0; i < rowDataModels.size(); i++) {
			GanttRowDataModel ganttRowDataModel = rowDataModels.get(i);

			// The flag is cleared before the leaf check, so leaf rows are reset as well.
			ganttRowDataModel.setIsExpand(Boolean.FALSE);

			if (ganttRowDataModel.getChildNodes() == null || !(ganttRowDataModel.getChildNodes().size() > 0)) {
				continue;
			}
			changeChildNodesExpand(ganttRowDataModel.getChildNodes());
		}
	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("触发扩展", "ExpandNodeGtTreeListCommand_0", "bd-mpdm-gantt", new Object[0]);
	}

	@Override
	public String getCommondNumber() {
		return "expandNodeGtTreeList";
	}
}
