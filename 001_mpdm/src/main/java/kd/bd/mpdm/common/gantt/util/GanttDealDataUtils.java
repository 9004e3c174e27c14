/*
 * Turns queried bills into Gantt rows and bars for a plan area and a to-do area, and builds the
 * label texts shown on bars. Bills with several entry rows are split into one task per entry, and
 * each bar's span is widened by the measured pixel width of its labels. Duplicate rows are
 * dropped, bars of a row are packed into non-overlapping lanes, gap bars fill unused time, and
 * blank rows pad the table to a minimum height. dealData1 drives this and needs a build context
 * whose pre-model, assembled by getPreModelByCache, carries scale, cell unit, global range and the
 * empty-bar setting. Results are cached per page and data model type.
 */
package kd.bd.mpdm.common.gantt.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Font;
import java.awt.FontMetrics;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;

import kd.bd.mpdm.common.enums.DateValueEnum;
import kd.bd.mpdm.common.enums.GanttLabelFiledTypeEnum;
import kd.bd.mpdm.common.enums.GanttLabelTypeEnum;
import kd.bd.mpdm.common.gantt.consts.GanttDefaultDataConst;
import kd.bd.mpdm.common.gantt.enums.GanttAreaTypeEnum;
import kd.bd.mpdm.common.gantt.enums.GanttContentLocationEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.enums.GanttRowTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.DecimalPropModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildPreModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCrossModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowNumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.service.CustomerContentService;
import kd.bd.mpdm.common.utils.MMCCommonThreadPoolUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.login.utils.DateUtils;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GanttDealDataUtils {
	/**
	 * Font name and size are used only by the static block below to build the shared FontMetrics.
	 */
	private static String font = "Microsoft YaHei";//默认字体
	private static int fontSize = 12;
	private static final BigDecimal baseWidth = new BigDecimal("25");//每个刻度宽度
	/**
	 * Minimum number of lines the plan area shows; getNeddAddRow subtracts the to-do rows from it
	 * when the to-do area is visible, and autoAddLineForFornt pads with blank rows up to the
	 * result.
	 */
	private static int minRow = 27;
	/**
	 * Line count of the to-do area, used both as its padding target and as the amount the plan
	 * area gives up when both areas are shown.
	 */
	private static int toDoRow = 4;
	/**
	 * Number of tasks added on each side of a row's task index window, which is sent to the front
	 * end so it can refresh bars virtually from these indexes.
	 */
	private static int expandIndex = 10;
	/**
	 * Pixel height of one lane; an empty bar on a row packed into several lanes is given the lane
	 * count times this height.
	 */
	private static int rowHeightVal = 50;
	/**
	 * Padding added to measured label pixel widths in getMaxPixelOfStr, and also added directly to
	 * the time values derived from labels in taskSortedAndRemoveNull.
	 */
	private static int textOffSet = 8;
	private static final FontMetrics fm;

	static {
		// Text widths are measured once, through a Swing label's metrics for this font; the pixel
		// widths are later converted into time so that bars are given room for their labels.
		Font f = new Font(font, Font.PLAIN, fontSize);
		JComponent j = new JLabel();
		fm = j.getFontMetrics(f);
	}

	/**
	 * Older variant that reads requestId and the view scheme by page id only, without a data model
	 * type; otherwise it fills the pre-model the same way as the overload below.
	 */
	@Deprecated
	public static GanttBuildPreModel getPreModelByCache(PageCache pageCache) {
		GanttBuildPreModel preModel = new GanttBuildPreModel();
		preModel.setRequestId(GanttCacheUtils.getCache(pageCache, "requestId"));
		preModel.setPageId(pageCache.getPageId());
		GanttPageShowModel pageShowModel = (GanttPageShowModel) GanttCacheUtils
			.getCacheBigObject(pageCache.getPageId(), "pageShowSet");
		preModel.setScale(pageShowModel.getCellScale().toString());
		preModel.setCellUnitType(pageShowModel.getCellUnitType());
		preModel.setToDoShow(Boolean.parseBoolean(pageCache.get("toDoShow")));
		GanttViewSchemModel viewSchemModel = (GanttViewSchemModel) GanttCacheUtils.getCacheBigObject(pageCache.getPageId(), "viewSchem");
		GanttCrossModel value = getEmptyCrossModel(viewSchemModel);
		preModel.setEmptyBarCrossModel(value);
		preModel.setGlobalStartTime(viewSchemModel.getStart());
		preModel.setGlobalEndTime(viewSchemModel.getEnd());
		return preModel;
	}

	/**
	 * Assembles the pre-model from values cached earlier for this page and data model type:
	 * request id, cell scale and unit from the page show settings, the to-do visibility flag, the
	 * empty-bar cross setting, and the global start and end of the view scheme. The page show
	 * settings and the view scheme must be in the cache, since their getters are called without a
	 * null check.
	 */
	public static GanttBuildPreModel getPreModelByCache(PageCache pageCache, String dataModelType) {
		GanttBuildPreModel preModel = new GanttBuildPreModel();
		preModel.setRequestId(
			GanttCacheUtils.getCacheWithDataModel(pageCache, dataModelType, "requestId"));
		preModel.setPageId(pageCache.getPageId());
		GanttPageShowModel pageShowModel = (GanttPageShowModel) GanttCacheUtils
			.getCacheBigObject(pageCache.getPageId(), "pageShowSet");
		preModel.setScale(pageShowModel.getCellScale().toString());
		preModel.setCellUnitType(pageShowModel.getCellUnitType());
		preModel.setToDoShow(Boolean.parseBoolean(pageCache.get("toDoShow")));
		GanttViewSchemModel viewSchemModel = (GanttViewSchemModel) GanttCacheUtils.getCacheBigObjectWithDataModel(
			pageCache, dataModelType, "viewSchem");
		GanttCrossModel value = getEmptyCrossModel(viewSchemModel);
		preModel.setEmptyBarCrossModel(value);
		preModel.setGlobalStartTime(viewSchemModel.getStart());
		preModel.setGlobalEndTime(viewSchemModel.getEnd());
		return preModel;
	}

	/**
	 * Returns the first cross setting, in the map's iteration order, whose cross object type is
	 * EMPTY. A null result means no gap bars are drawn, because dealData1 calls addEmptyTaskList
	 * only when this is non-null.
	 */
	public static GanttCrossModel getEmptyCrossModel(GanttViewSchemModel viewSchemModel) {
		Map<String, GanttCrossModel> corssSet = viewSchemModel.getCorssSet();
		for (GanttCrossModel value : corssSet.values()) {
			if (GanttCrossObjectEnum.EMPTY.getValue().equals(value.getCrossObjType())) {
				return value;
			}
		}
		return null;
	}

	/**
	 * 子单据一行显示为一条待办任务
	 *
	 * @param context 任务上下文
	 * @param entryTag 数据源平铺到任务实体前缀
	 * @param tasks 从数据库查询出来的单据数据
	 * @return
	 */
	public static List<DynamicObject> getEntryToDoTaskList(final GanttBuildContext context,
		final String entryTag, final DynamicObject[] tasks) {
		// A null task array gives an empty, modifiable list.
		List<DynamicObject> taskList = new ArrayList<>();
		if (Objects.isNull(tasks)) {
			return taskList;
		}
		CloneUtils cloneUtils = new CloneUtils(false, false);
		// The parent-level flags decide where the parent object is read: with one flag from the
		// bill header, with two from each entry row. The list must not be empty, since its last
		// element is read unconditionally.
		List<String> taskUpLevelFlags = GanttUtils.getTaskFirstUpFlag(context);
		// 取第一条树形父级路径
		String upLevelFlag = taskUpLevelFlags.get(taskUpLevelFlags.size() - 1);
		if (StringUtils.isNotBlank(entryTag)) {
			for (DynamicObject task : tasks) {
				DynamicObject upObject = null;
				// With a single flag the parent is the same for every entry of this bill. It is
				// read once per bill and, when set, keeps every entry of a multi-entry bill out of
				// the list.
				if (taskUpLevelFlags.size() == 1) {
					upObject = (DynamicObject) task.getDynamicObject(upLevelFlag);
				}
				DynamicObjectCollection entryCol = (DynamicObjectCollection) task
					.getDynamicObjectCollection(entryTag);
				// A bill with exactly one entry row is kept as is, without cloning and whatever
				// its parent; a bill with no entry rows adds nothing.
				if (entryCol.size() == 1) {
					taskList.add(task);
				} else {
					for (int i = 0; i < entryCol.size(); i++) {
						DynamicObject entry = (DynamicObject) entryCol.get(i);
						// With two flags the parent is re-read for each entry; with any other
						// count it stays null and every entry produces a task.
						if (taskUpLevelFlags.size() == 2) {
							upObject = (DynamicObject) entry.getDynamicObject(upLevelFlag);
						}
						// Only entries without a parent become tasks: the bill is cloned and the
						// clone's entry collection is cut down to the one entry with this primary
						// key. Example: a bill with entries 1, 2 and 3 where only entry 2 has a
						// parent yields two clones, one holding entry 1 and one holding entry 3.
						if (Objects.isNull(upObject)) {
							final DynamicObject newDyn = (DynamicObject) cloneUtils.clone(task);
							newDyn.getDynamicObjectCollection(entryTag)
								.removeIf(x -> !x.getPkValue().equals(entry.getPkValue()));
							taskList.add(newDyn);
						}
					}
				}
			}
		} else {
			// Without an entry tag every bill is one task. Arrays.asList gives a fixed-size view
			// over the input array, so elements cannot be added to or removed from this list.
			taskList = Arrays.asList(tasks);
		}
		return taskList;
	}

	/**
	 * 子单据一行显示为一条计划任务，前台选择的数据源行，控制子单据显示行
	 *
	 * @param context 任务上下文
	 * @param entryTag 数据源平铺到任务实体前缀
	 * @param tasks 从数据库查询出来的单据数据
	 * @return
	 */
	public static List<DynamicObject> getEntryPlanTaskList(final GanttBuildContext context,
		final String entryTag, final DynamicObject[] tasks) {
		List<DynamicObject> taskList = new ArrayList<>();
		if (Objects.isNull(tasks)) {
			return taskList;
		}
		CloneUtils cloneUtils = new CloneUtils(false, false);
		if (StringUtils.isNotBlank(entryTag)) {
			String taskEntityNumber = GanttUtils.getTaskEntityNumber(context.getmGanttSourceObj());
			// The filter used for the main task query was cached under the task entity number.
			// Re-running it for the entry id column alone gives the entry rows that the front-end
			// selection matched.
			QFilter cacheQfilter = (QFilter) GanttCacheUtils.getCacheBigObjectWithDataModel(
				new PageCache(context.getPageId()), context.getDataModelType(), taskEntityNumber);
			List<Long> matchEntryIds = new ArrayList<>();
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("gantt_queryEntryId",
				taskEntityNumber, entryTag.concat(".id"), new QFilter[] {cacheQfilter}, null)) {
				for (Row row : dataSet) {
					matchEntryIds.add(row.getLong(0));
				}
			}
			for (DynamicObject task : tasks) {
				DynamicObjectCollection entryCol = (DynamicObjectCollection) task
					.getDynamicObjectCollection(entryTag);
				// Single-entry bills pass through unchanged, even if their entry is not among the
				// matched ids.
				if (entryCol.size() == 1) {
					taskList.add(task);
				} else {
					// Each matched entry of a multi-entry bill gets its own clone holding just
					// that entry, and unmatched entries are dropped. Example: a bill with entries
					// 1, 2 and 3, of which 1 and 3 matched, yields two tasks.
					for (DynamicObject entry : entryCol) {
						if (matchEntryIds.contains(entry.getLong("id"))) {
							DynamicObject newDyn = (DynamicObject) cloneUtils.clone(task);
							newDyn.getDynamicObjectCollection(entryTag)
								.removeIf(x -> !x.getPkValue().equals(entry.getPkValue()));
							taskList.add(newDyn);
						}
					}
				}
			}
			// Runs only on this entry path; with two-level parent flags it may rewrite task ids
			// and drop tasks that have no parent.
			changeObjId(context, entryTag, taskList);
		} else {
			taskList = Arrays.asList(tasks);
		}
		return taskList;
	}

	private static void changeObjId(GanttBuildContext context, final String entryTag,
		List<DynamicObject> taskList) {
		List<String> taskFlagUpLevel = GanttUtils.getTaskFirstUpFlag(context);
		// Acts only when the parent path has two flags, that is, when the parent object sits on
		// the entry row.
		if (!CollectionUtils.isEmpty(taskFlagUpLevel) && taskFlagUpLevel.size() == 2) {
			String upFlag = taskFlagUpLevel.get(taskFlagUpLevel.size() - 1);
			Map<String, Long> upIdToEntryIdMap = new HashMap<>(taskList.size());//主键id_父id
			Iterator<DynamicObject> iterator = taskList.iterator();
			Map<Long, Long> entryIdToIdMap = Maps.newHashMapWithExpectedSize(taskList.size());

			while (iterator.hasNext()) {
				DynamicObject task = iterator.next();
				// Each task holds a single entry at this point, either a split clone or a
				// single-entry bill, so the first entry is the only one.
				DynamicObject entry = (DynamicObject) task.getDynamicObjectCollection(entryTag).get(0);
				DynamicObject upObject = entry.getDynamicObject(upFlag);
				// Tasks whose entry has no parent are removed through the iterator, which needs a
				// modifiable list; the entry path always passes an ArrayList.
				if (Objects.isNull(upObject)) {
					iterator.remove();
					continue;
				}
				long id = upObject.getLong("id");
				long taskId = task.getLong("id");
				// Tasks are merged by bill id plus parent id, and the first entry seen for a key
				// supplies the id that every task with that key receives. Example: bill 100 split
				// into entries 11 and 12, both under parent 7, gives the key 100_7; both tasks get
				// id 11, and entryIdToIdMap holds 11 → 100.
				String taskAndUpId = taskId + "_" + id;
				Long entryId = (Long) upIdToEntryIdMap.get(taskAndUpId);
				if (entryId == null || entryId == 0) {
					upIdToEntryIdMap.put(taskAndUpId, entry.getLong("id"));
				}
				// This overwrites the bill id. Single-entry bills were not cloned, so those
				// objects of the caller change in place.
				task.set("id", upIdToEntryIdMap.get(taskAndUpId));
				entryIdToIdMap.put(upIdToEntryIdMap.get(taskAndUpId), taskId);
			}
			// The map from each new task id back to its bill id is cached for this page and data
			// model type, so later steps can recover the bill.
			GanttCacheUtils.cacheBigObjectWithDataModel(
				GanttCacheUtils.getPageCacheByPageId(context.getPageId()), context.getDataModelType(),
				"entryIdToIdMap", entryIdToIdMap);
		}
	}

	/**
	 * 按任务id、分录id与横道id去重
	 *
	 * @param taskdatas
	 */
	public static void dealTaskData(final List<GanttTaskModel> taskdatas) {
		// Removes later duplicates in place and keeps the first occurrence. The key is the bill
		// id, entry id and cross id concatenated without separators, with null parts becoming the
		// text null.
		Set<String> uniqeIds = new HashSet<>(taskdatas.size());
		Iterator<GanttTaskModel> iterator = taskdatas.iterator();
		while (iterator.hasNext()) {
			GanttTaskModel task = (GanttTaskModel) iterator.next();
			String crossid = task.getCrossId();
			String taskid = task.getObjId();
			String taskEntryId = task.getTaskEntryId();
			String uniqeId = taskid + taskEntryId + crossid;
			if (!uniqeIds.add(uniqeId)) {
				iterator.remove();
			}
		}

	}

	/**
	 * Writes the rows, tasks, row number map and gap bars into the page cache, under the to-do
	 * keys or the plan keys depending on the area.
	 */
	private static void cacheData(GanttBuildContext context, GanttAreaTypeEnum areaType,
		List<GanttRowDataModel> rowdatas, List<GanttTaskModel> taskdatas,
		Map<String, Object> dataListMap, List<GanttTaskModel> emptyTaskList) {
		GanttBuildPreModel preModel = context.getPreModel();
		boolean isExpand = preModel.getIsExpand();
		String pageId = preModel.getPageId();
		IPageCache pageCache = GanttCacheUtils.getPageCacheByPageId(pageId);
		// TEXT rows are left out, so only data rows are cached under these keys.
		List<GanttRowDataModel> newRowDatas = rowdatas.stream()
			.filter((x) -> !StringUtils.equals(x.getRowType(), GanttRowTypeEnum.TEXT.getValue()))
			.collect(Collectors.toList());
		if (areaType == GanttAreaTypeEnum.TODOAREA) {
			GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, context.getDataModelType(),
				"toDoDataList", newRowDatas);
			// Task and gap-bar lists are cached only when the view is not in expand mode; the row
			// list and row number map are cached in both cases.
			if (!isExpand) {
				GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, context.getDataModelType(),
					"toDoTaskDataList", taskdatas);
				GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, context.getDataModelType(),
					"toDoEmptyTaskDataList", emptyTaskList);
			}
			GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, context.getDataModelType(),
				"toDoDataListMap", dataListMap);
		} else {
			GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, context.getDataModelType(), "dataList",
				newRowDatas);
			if (!isExpand) {
				GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, context.getDataModelType(),
					"taskDataList", taskdatas);
				GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, context.getDataModelType(),
					"emptyTaskDataList", emptyTaskList);
			}
			GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, context.getDataModelType(),
				"dataListMap", dataListMap);
		}

	}

	/**
	 * Kept for compatibility; returns its argument unchanged, without filtering or sorting.
	 */
	@Deprecated
	private static List<GanttTaskModel> taskSortedAndRemoveNull(List<GanttTaskModel> taskdatas) {
		return taskdatas;
	}

	/**
	 * Computes each task's label-aware extent, drops tasks with unusable dates, and returns a new
	 * list sorted by the widened start. Apart from the extents set on its tasks, the input list is
	 * not modified.
	 */
	private static List<GanttTaskModel> taskSortedAndRemoveNull(List<GanttTaskModel> taskDatas,
		DateValueEnum timeRule, BigDecimal showScale) {
		for (GanttTaskModel taskData : taskDatas) {
			// Without labels the extent is the bar itself.
			taskData.setMinStartDate(taskData.getStartDate());
			taskData.setMaxeEndDate(taskData.getEndDate());
			if (taskData.getLabelIsShow()) {
				// The widest label drawn from the start and the right label drawn from the end are
				// converted from pixels to time, and the larger end wins. Example: start 1000 with
				// a widest start label worth 300, and end 1200 with a right label worth 50,
				// compare 1300 against 1200 + 50 + 8 = 1258, so the extent ends at 1300.
				Long leftDescEndDate = getEndDate(taskData.getStartDate(), getMaxPixelOfStr(taskData), timeRule, showScale);
				long rightDescEndDate = getEndDate(taskData.getEndDate(), getPixelOfStr(taskData.getRightDesc()), timeRule, showScale);
				// The offset is added only when the right label adds a non-zero time, so a task
				// without a right label keeps its end date.
				if (rightDescEndDate != taskData.getEndDate()) {
					rightDescEndDate += textOffSet;
				}
				// 取描述标签的最大结束时间
				Long descEndDate = leftDescEndDate > rightDescEndDate ? leftDescEndDate : rightDescEndDate;
				taskData.setMaxeEndDate(descEndDate);
				// 取描述标签的最小开始时间
				Long leftDate = getDateOfPix(getPixelOfStr(taskData.getLeftDesc()), timeRule, showScale);
				if (leftDate > 0) {
					taskData.setMinStartDate(taskData.getStartDate() - textOffSet - leftDate);
				}
			}
		}
 
		// Kept tasks have a non-null, non-zero start and end, with the start before the end;
		// LANDMARKS tasks may have a start equal to or after the end, which lets point milestones
		// through. Sorting by the widened start sets the order of tasks within each row, which
		// lane packing and gap detection rely on.
		return taskDatas.stream().filter(x -> {
			return x.getStartDate() != null && x.getStartDate() != 0L && x.getEndDate() != null
				&& x.getEndDate() != 0L
				&& (x.getStartDate() < x.getEndDate()
					|| StringUtils.equals(x.getCrossObj(), GanttCrossObjectEnum.LANDMARKS.getValue()));
		}).sorted(Comparator.comparingLong(GanttTaskModel::getMinStartDate)).collect(Collectors.toList());
	}

	/**
	 * Deprecated path: rebuilds the pre-model from the page cache and takes the build context from
	 * the big-object cache, which must hold it for this page.
	 */
	@Deprecated
	public static Map<String, Object> dealData(List<GanttRowDataModel> rowdatas,
		List<GanttTaskModel> taskdatas, PageCache pageCache, GanttAreaTypeEnum areaType) {
		GanttBuildPreModel preModel = getPreModelByCache(pageCache);
		GanttBuildContext ganttBuildContext = (GanttBuildContext) GanttBigObjectCache
			.get(pageCache.getPageId(), "ganttBuildContext");
		ganttBuildContext.setPreModel(preModel);
		return dealData1(rowdatas, taskdatas, ganttBuildContext, areaType);
	}

	/**
	 * Copies the view scheme's start and end into the pre-model as the global range, then runs
	 * dealData1. Gap bars before a row's first task and after its last task reach to this range.
	 */
	public static Map<String, Object> dealData(List<GanttRowDataModel> rowdatas,
		List<GanttTaskModel> taskdatas, GanttBuildContext buildContext, GanttAreaTypeEnum areaType) {
		GanttViewSchemModel viewSchemModel = buildContext.getmGanttViewSchemModel();
		Long start = viewSchemModel.getStart();
		Long end = viewSchemModel.getEnd();
		GanttBuildPreModel preModel = buildContext.getPreModel();
		preModel.setGlobalStartTime(start);
		preModel.setGlobalEndTime(end);
		return dealData1(rowdatas, taskdatas, buildContext, areaType);
	}

	/**
	 * 1.数据行去重 2.处理行号，任务开始、结束索引（前端会根据其进行虚拟刷新）
	 * 3.处理待办与计划的区别 4.缓存
	 *
	 * @param rowdatas
	 * @param taskdatas
	 * @param buildContext
	 * @param areaType
	 * @return
	 */
	public static Map<String, Object> dealData1(List<GanttRowDataModel> rowdatas,
		List<GanttTaskModel> taskdatas, GanttBuildContext buildContext, GanttAreaTypeEnum areaType) {
		GanttBuildPreModel preModel = buildContext.getPreModel();
		Map<String, Object> returnMap = new HashMap(2);
		// Duplicates are removed from the caller's list, which this method later also extends with
		// padding rows and the drag row.
		rowDataRemoveDuplicate(rowdatas);
		DateValueEnum timeRule = getTimeRule(preModel);
		BigDecimal showScale = getShowScale(preModel);
		// Tasks are filtered, given label-aware extents and sorted before grouping; groupingBy on
		// a sequential stream keeps that order inside each row's list.
		List<GanttTaskModel> filterTaskdatas = taskSortedAndRemoveNull(taskdatas, timeRule, showScale);
		Map<String, List<GanttTaskModel>> ganttTaskModelMap = filterTaskdatas.stream()
			.collect(Collectors.groupingBy(GanttTaskModel::getParentObjId));
		// For a data model other than the main one, rows without any task are removed, so only the
		// main data model shows empty rows.
		if (!buildContext.getDataModelType().equals(buildContext.getMianDataModelType())) {
			rowdatas.removeIf(x -> !ganttTaskModelMap.containsKey(x.getObjId()));
		}
		List<GanttTaskModel> taskResultDatas = new ArrayList(filterTaskdatas.size());
		Map<String, Object> dataListMap = new HashMap(rowdatas.size() + 1);
		// startRow is the 1-based display line where the next row begins; a row packed into
		// several lanes advances it by its lane count. taskIndex numbers tasks across all rows in
		// output order.
		int startRow = 1;
		int taskIndex = 0;
		GanttRowNumModel preGanttRowNumModel = new GanttRowNumModel();
		GanttCrossModel emptyBarCrossModel = preModel.getEmptyBarCrossModel();
		// The caller's task list is emptied and refilled below in row order. After this call it
		// holds only kept tasks, grouped by row and sorted within each row.
		taskdatas.clear();
		List<GanttTaskModel> emptyTaskList = new ArrayList();
		for (int i = 0; i < rowdatas.size(); ++i) {
			GanttRowDataModel rowdata = (GanttRowDataModel) rowdatas.get(i);
			String id = rowdata.getObjId();
			List<GanttTaskModel> taskPendingDatas = ganttTaskModelMap.get(id);
			GanttRowNumModel ganttRowNumModel;
			// A row without tasks occupies one line and copies the previous row's task index
			// window, so the front end still has a window to refresh.
			if (CollectionUtils.isEmpty(taskPendingDatas)) {
				// Gap bars are made only in the plan area and only when an empty-bar cross setting
				// exists; for a row without tasks this is one bar across the global range.
				if (Objects.nonNull(emptyBarCrossModel) && areaType == GanttAreaTypeEnum.PLANAREA) {
					addEmptyTaskList(buildContext, emptyBarCrossModel, emptyTaskList, i, rowdata, id,
						taskPendingDatas, 1);
				}
				ganttRowNumModel = new GanttRowNumModel(1, startRow++, i,
					preGanttRowNumModel.getTaskStartIndex(), preGanttRowNumModel.getTaskEndIndex(),
					rowdata.getName());
			} else {
				// realRow is the row's index in rowdatas, and taskListIndex is the task's position
				// across all rows.
				for (GanttTaskModel taskPendingData : taskPendingDatas) {
					taskPendingData.setRealRow(i);
					taskPendingData.setTaskListIndex(taskIndex++);
				}
				// Packs the row's tasks into lanes and returns the lane count, which becomes the
				// row's height in lines.
				int rows = removeOverlap(taskResultDatas, taskPendingDatas);
				if (Objects.nonNull(emptyBarCrossModel) && areaType == GanttAreaTypeEnum.PLANAREA) {
					addEmptyTaskList(buildContext, emptyBarCrossModel, emptyTaskList, i, rowdata, id,
						taskPendingDatas, rows);
				}
				int taskSize = taskPendingDatas.size();
				// The window runs from ten tasks before the row's first task, clamped at zero, to
				// ten past its last. Example: a row whose three tasks follow 20 earlier tasks ends
				// with taskIndex 23, giving a window from 10 to 33. With only 5 earlier tasks the
				// start is 8 - 3 - 10, which is negative and becomes 0.
				ganttRowNumModel = new GanttRowNumModel(rows, startRow, i,
					taskIndex - taskSize - expandIndex > 0 ? taskIndex - taskSize - expandIndex : 0,
					taskIndex + expandIndex, rowdata.getName());
				startRow += rows;
				rowdata.setRowCount(rows);
				taskdatas.addAll(taskPendingDatas);
			}
			// Row numbers are keyed by the row's id, while tasks were grouped by the row's object
			// id.
			dataListMap.put(rowdata.getId(), ganttRowNumModel);
			preGanttRowNumModel = ganttRowNumModel;
		}
		// totalRow is the number of lines used so far; padding and the drag row may replace it
		// below.
		dataListMap.put("totalRow", startRow - 1);
		// Snapshots of the rows, tasks and row numbers go to the background cache because rowdatas
		// and dataListMap get padding rows and a drag row appended below. The caller's request and
		// operation contexts go with the task so the cache write runs under them.
		List<GanttRowDataModel> rowDataList = new ArrayList();
		rowDataList.addAll(rowdatas);
		List<GanttTaskModel> taskDataList = new ArrayList();
		taskDataList.addAll(taskdatas);
		Map<String, Object> rowNumMap = new HashMap(dataListMap);
		MMCCommonThreadPoolUtil.getThreadExecutorService().execute(() -> {
			cacheData(buildContext, areaType, rowDataList, taskDataList, rowNumMap, emptyTaskList);
		}, MMCCommonThreadPoolUtil.TaskTypeEnum.PMC_TASK.getTaskTypeName(), RequestContext.get(),
			OperationContext.get());
		String requestId = preModel.getRequestId();
		// Blank rows pad the table up to the area's minimum line count, and the last data row's
		// model supplies their task index window.
		int needRow = getNeddAddRow(buildContext, areaType);
		autoAddLineForFornt(rowdatas, startRow - 1, needRow, requestId, dataListMap, preGanttRowNumModel,
			areaType, buildContext.getDataModelType());
		// The drag row, when enabled, is appended after the padding.
		autoDragLineForFornt(rowdatas, taskdatas, dataListMap, buildContext, areaType, requestId);
		returnMap.put("dataListMap", dataListMap);
		returnMap.put("emptyBarsList", emptyTaskList);
		// Except on a refresh, the TEXT rows (padding and drag) are cached on their own,
		// synchronously, for this page and data model type.
		if (!buildContext.isGanttRefresh()) {
			List<GanttRowDataModel> forntRowList = rowdatas.stream().filter(
				(x) -> StringUtils.equals(x.getRowType(), GanttRowTypeEnum.TEXT.getValue()))
				.collect(Collectors.toList());
			GanttCacheUtils.cacheBigObjectWithDataModel(
				GanttCacheUtils.getPageCacheByPageId(buildContext.getPageId()),
				buildContext.getDataModelType(), "forntDataList", forntRowList);
		}
		return returnMap;
	}

	/**
	 * Appends one droppable blank row in the plan area when the entity allows a drag line, marks
	 * every row droppable, and sets totalRow to the row count including the new row. Its line
	 * number and index are both the row count minus one, taken before the row is appended, and its
	 * task window spans from the last task index to the task count.
	 */
	private static void autoDragLineForFornt(List<GanttRowDataModel> rowDatas,
		List<GanttTaskModel> taskDatas, Map<String, Object> dataListMap, GanttBuildContext buildContext,
		GanttAreaTypeEnum areaType, String requestId) {
		if (GanttUtils.isAddDragLine(buildContext.getEntityId())
			&& areaType.getName().equals("planArea")) {
			String dataModelType = buildContext.getDataModelType();
			// The id is the request id plus a fixed suffix; it differs from padding ids, which use
			// the area name planArea and a counter.
			String addId = requestId.concat("planarea").concat(Integer.toString(100));
			GanttRowDataModel ganttRowDataModel = new GanttRowDataModel(addId, (String) null, "", (String) null,
				Boolean.TRUE, Boolean.TRUE, 0, null, null, (String) null, "0",
				(String) null);
			ganttRowDataModel.setDropable(true);
			ganttRowDataModel.setRowType(GanttRowTypeEnum.TEXT.getValue());
			ganttRowDataModel.setDataModelType(dataModelType);
			GanttRowNumModel ganttRowNumModel = new GanttRowNumModel(1, rowDatas.size() - 1,
				rowDatas.size() - 1, taskDatas.size() - 1, taskDatas.size(), "");
			dataListMap.put(addId, ganttRowNumModel);
			rowDatas.add(ganttRowDataModel);
			for (GanttRowDataModel rowData : rowDatas) {
				rowData.setDropable(true);
			}
			// totalRow becomes the row count, which includes the drag row and every padding row.
			dataListMap.put("totalRow", rowDatas.size());
		}

	}

	/**
	 * 添加空任务
	 *
	 * @param context
	 * @param emptyBarCrossModel
	 * @param emptyTaskList
	 * @param i
	 * @param rowdata
	 * @param id
	 * @param taskPendingDatas
	 * @param rows
	 */
	private static void addEmptyTaskList(GanttBuildContext context,
		GanttCrossModel emptyBarCrossModel, List<GanttTaskModel> emptyTaskList, int i,
		GanttRowDataModel rowdata, String id, List<GanttTaskModel> taskPendingDatas, int rows) {
		// Produces gap bars for one row. A row with no tasks, or with only group tasks, gets one
		// bar across the whole global range; otherwise there is one bar for each free interval
		// between the row's non-group tasks and the global start and end.
		GanttBuildPreModel preModel = context.getPreModel();
		if (CollectionUtils.isEmpty(taskPendingDatas)) {
			GanttTaskModel ganttTaskModel = createEmptyTask(context, emptyBarCrossModel, i, rowdata, id,
				rows, preModel.getGlobalStartTime(), preModel.getGlobalEndTime());
			emptyTaskList.add(ganttTaskModel);
			return;
		}
		// Tasks whose task id contains group are left out of the gap scan.
		List<GanttTaskModel> taskNoGroupList = taskPendingDatas.stream()
			.filter((x) -> !x.getTaskId().contains("group")).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(taskNoGroupList)) {
			GanttTaskModel ganttTaskModel = createEmptyTask(context, emptyBarCrossModel, i, rowdata, id,
				rows, preModel.getGlobalStartTime(), preModel.getGlobalEndTime());
			emptyTaskList.add(ganttTaskModel);
		} else {
			long maxTime = 0L;
			// The loop runs one step past the last task, so the interval after it, up to the
			// global end, is also considered. Step 0 covers the global start to the first start,
			// middle steps cover the previous end to the next start, and the last step covers the
			// previous end to the global end.
			for (int barIndex = 0; barIndex <= taskNoGroupList.size(); ++barIndex) {
				Long preEndDate = preModel.getGlobalStartTime();
				Long lastStartDate = preModel.getGlobalEndTime();
				if (barIndex == 0) {
					lastStartDate = taskNoGroupList.get(barIndex).getStartDate();
				} else if (barIndex == taskNoGroupList.size()) {
					preEndDate = taskNoGroupList.get(barIndex - 1).getEndDate();
				} else {
					preEndDate = taskNoGroupList.get(barIndex - 1).getEndDate();
					lastStartDate = taskNoGroupList.get(barIndex).getStartDate();
				}
				// maxTime is the latest end among the tasks already passed, so a gap never starts
				// inside an earlier, longer task. Example: a global range of 0 to 100 with tasks
				// 10-30, 20-50 and 60-70 gives gaps 0-10, 50-60 and 70-100. The step between the
				// first two tasks is skipped because its start, 30, is after 20.
				preEndDate = preEndDate > maxTime ? preEndDate.longValue() : maxTime;
				if (barIndex < taskNoGroupList.size()) {
					Long endDate = taskNoGroupList.get(barIndex).getEndDate();
					maxTime = maxTime > endDate ? maxTime : endDate;
				}

				// An end equal to the next start still creates a zero-length gap bar.
				if (preEndDate <= lastStartDate) {
					GanttTaskModel ganttTaskModel = createEmptyTask(context, emptyBarCrossModel, i, rowdata,
						id, rows, preEndDate, lastStartDate);
					emptyTaskList.add(ganttTaskModel);
				}
			}
		}
	}

	/**
	 * Builds one gap bar from the empty-bar cross setting, spanning preEndDate to lastStartDate on
	 * row i, with a height of rows lanes.
	 */
	private static GanttTaskModel createEmptyTask(GanttBuildContext context,
		GanttCrossModel emptyBarCrossModel, int i, GanttRowDataModel rowdata, String id, int rows,
		Long preEndDate, Long lastStartDate) {
		// A random 64-bit value written in decimal serves as the bar's object id and ends the
		// composite task id. That id is the request id directly followed by the cross object type,
		// cross type, row object id and this value, joined by underscores.
		String taskObjId = Long.toString(UUID.randomUUID().getMostSignificantBits());
		String allId = context.getRequestId()
			.concat(emptyBarCrossModel.getCrossObjType().concat("_")
				.concat(emptyBarCrossModel.getCrossType()).concat("_").concat(id).concat("_")
				.concat(taskObjId));
		GanttTaskModel ganttTaskModel = new GanttTaskModel(rowdata.getId(), allId,
			emptyBarCrossModel.getCrossId(), emptyBarCrossModel.getCrossObjType(),
			emptyBarCrossModel.getCrossType(), new ArrayList(), preEndDate, lastStartDate, (String) null,
			(String) null, emptyBarCrossModel.getLabelisshow(), taskObjId, id);
		ganttTaskModel.setDataModelType(context.getDataModelType());
		// The bar is as tall as the row: a row packed into 3 lanes gives 150 pixels.
		ganttTaskModel.setCrossValue(rows * rowHeightVal, emptyBarCrossModel.getIsline(),
			emptyBarCrossModel.getPosition(), emptyBarCrossModel.getCrossObj());
		ganttTaskModel.setBarColor(emptyBarCrossModel.getCrossColorVal());
		// The inner label shows the gap length in DAY units, rounded half-up to a whole number.
		BigDecimal dayValue = (new BigDecimal(lastStartDate - preEndDate)).divide(
			DateValueEnum.DAY.getValue(), 0, RoundingMode.HALF_UP);
		ganttTaskModel.setInnerDesc(dayValue.toString());
		ganttTaskModel.setRealRow(i);
		return ganttTaskModel;
	}

	/**
	 * 数据行去重
	 *
	 * @param rowdatas
	 */
	private static void rowDataRemoveDuplicate(List<GanttRowDataModel> rowdatas) {
		// Keeps the first row for each object id, removes later ones in place, and remembers the
		// random ids of the removed rows.
		Set<String> rowDataIdList = Sets.newHashSetWithExpectedSize(rowdatas.size());
		Iterator<GanttRowDataModel> iterator = rowdatas.iterator();
		Set<String> removeIds = new HashSet(10);
		while (iterator.hasNext()) {
			GanttRowDataModel ganttRowDataModel = iterator.next();
			String id = ganttRowDataModel.getObjId();
			if (rowDataIdList.contains(id)) {
				iterator.remove();
				removeIds.add(ganttRowDataModel.getRandomId());
			} else {
				rowDataIdList.add(id);
			}
		}
		// Removed rows are also pruned, by random id, from the direct child lists of the rows that
		// remain; deeper descendants are not visited.
		for (GanttRowDataModel rowdata : rowdatas) {
			List<GanttRowDataModel> childNodes = rowdata.getChildNodes();
			if (!CollectionUtils.isEmpty(childNodes)) {
				childNodes.removeIf((x) -> removeIds.contains(x.getRandomId()));
			}
		}
	}

	/**
	 * 为前台自动补足空行数据
	 */
	private static void autoAddLineForFornt(List<GanttRowDataModel> rowdatas, int row, int needRow,
		String requestId, Map<String, Object> dataListMap, GanttRowNumModel preGanttRowNumModel,
		GanttAreaTypeEnum areaType, String dataModelType) {
		// Padding happens only when fewer lines are used than the area needs. Example: 20 lines
		// used with 27 needed adds 7 blank rows numbered 21 to 27, with ids made of the request
		// id, the area name and 0 to 6, and totalRow becomes 27.
		if (needRow > row) {
			for (int i = 0; i < needRow - row; ++i) {
				String addId = requestId.concat(areaType.getName()).concat(Integer.toString(i));
				GanttRowDataModel ganttRowDataModel = new GanttRowDataModel(addId, (String) null, "",
					(String) null, Boolean.TRUE, Boolean.TRUE, 0, null, null,
					(String) null, "0", (String) null);
				// Padding rows cannot receive drops, unlike the drag row.
				ganttRowDataModel.setDropable(false);
				ganttRowDataModel.setRowType(GanttRowTypeEnum.TEXT.getValue());
				ganttRowDataModel.setDataModelType(dataModelType);
				// Each blank row's index is its position at the end of rowdatas, and it reuses the
				// last data row's task index window.
				GanttRowNumModel ganttRowNumModel = new GanttRowNumModel(1, row + i + 1, rowdatas.size(),
					preGanttRowNumModel.getTaskStartIndex(), preGanttRowNumModel.getTaskEndIndex(), "");
				dataListMap.put(addId, ganttRowNumModel);
				rowdatas.add(ganttRowDataModel);
			}
			dataListMap.put("totalRow", needRow);
		}

	}

	/**
	 * The plan area gives up three more lines when the summary is shown. Example: with the to-do
	 * area and the summary both shown, the plan area needs 27 - 4 - 3 = 20 lines; the to-do area
	 * always needs 4.
	 */
	private static int getNeddAddRow(GanttBuildContext context, GanttAreaTypeEnum areaType) {
		int needRow = getNeddAddRow(context.getPreModel(), areaType);
 
		if ((areaType == GanttAreaTypeEnum.PLANAREA)
			&& context.getmGanttViewSchemModel().getSummaryShow()) {
			needRow -= 3;
		}
		return needRow;
	}

	/**
	 * Line target before the summary adjustment: the to-do row count for the to-do area; otherwise
	 * the minimum rows, less the to-do rows when the to-do area is visible.
	 */
	private static int getNeddAddRow(GanttBuildPreModel preModel, GanttAreaTypeEnum areaType) {
		int needRow = 0;
		if (areaType == GanttAreaTypeEnum.TODOAREA) {
			needRow = toDoRow;
		} else {
			boolean toDoShow = preModel.getToDoShow();
			needRow = minRow;
			if (toDoShow) {
				needRow -= toDoRow;
			}
		}
		return needRow;
	}

	@Deprecated
	public static void dealDataForFornt(List<GanttRowDataModel> rowdatas) {
	}

	/**
	 * The pre-model's cell unit names the time unit of one scale cell; a blank value falls back to
	 * day.
	 */
	private static DateValueEnum getTimeRule(GanttBuildPreModel preModel) {
		String cellUnitType = preModel.getCellUnitType();
		if (StringUtils.isBlank(cellUnitType)) {
			cellUnitType = "day";
		}
		return DateValueEnum.forName(cellUnitType);
	}

	/**
	 * Multiplier applied to the cell width; a blank value uses the default constant, and a
	 * non-numeric value makes the BigDecimal constructor throw.
	 */
	private static BigDecimal getShowScale(GanttBuildPreModel preModel) {
		String showScaleStr = preModel.getScale();
		if (StringUtils.isBlank(showScaleStr)) {
			return GanttDefaultDataConst.SHOW_SCALE;
		} else {
			return new BigDecimal(showScaleStr);
		}
	}

	/**
	 * Places a row's tasks into lanes so that bars in one lane don't overlap, and returns the
	 * number of lanes. Tasks are first grouped by object id and entry id, so all bars of one entry
	 * share a lane.
	 */
	private static int removeOverlap(List<GanttTaskModel> taskResultDatas,
		List<GanttTaskModel> taskPendingDatas) {
		// 组id，组开始时间、结束时间的map
		Map<String, Map<String, Long>> groupIdToDateMap = new LinkedHashMap(taskPendingDatas.size());
		for (GanttTaskModel taskPendingData : taskPendingDatas) {
			// A group's span is the earliest widened start and the latest widened end of its
			// tasks; the LinkedHashMap keeps groups in first-seen order, which follows the sorted
			// task order.
			String groupId = taskPendingData.getParentObjId() + "_" + taskPendingData.getTaskEntryId();
			Long startDate = taskPendingData.getMinStartDate();
			Long endDate = taskPendingData.getMaxeEndDate();
			Map<String, Long> dateMap = groupIdToDateMap.get(groupId);
			if (dateMap == null) {
				Map<String, Long> timeMap = new HashMap(2);
				timeMap.put("startDate", startDate);
				timeMap.put("endDate", endDate);
				dateMap = timeMap;
			} else {
				if (startDate < (Long) dateMap.get("startDate")) {
					dateMap.put("startDate", startDate);
				}
				if (endDate > (Long) dateMap.get("endDate")) {
					dateMap.put("endDate", endDate);
				}
			}
			groupIdToDateMap.put(groupId, dateMap);
		}
		int rows = 0;
		Map<Integer, Long> rowToMaxValueMap = new HashMap(16);
		Map<String, Integer> groupIdToRowMap = new HashMap(taskPendingDatas.size());
		// Each group goes into the first lane the map yields whose last end is strictly before the
		// group's start; otherwise a new lane is opened. Example: groups A 0-10, B 5-15 and C
		// 12-20 put A in lane 1, B in lane 2 because 10 is not before 5, and C in lane 1 because
		// 10 is before 12, giving 2 lanes.
		for (Map.Entry<String, Map<String, Long>> groupIdToDateMapEntry : groupIdToDateMap.entrySet()) {
			Boolean isSetRow = Boolean.FALSE;
			for (Map.Entry<Integer, Long> rowEntry : rowToMaxValueMap.entrySet()) {
				Long value = (Long) rowEntry.getValue();
				// A lane that ends exactly at the group's start is not reused.
				if (value.compareTo((Long) ((Map) groupIdToDateMapEntry.getValue()).get("startDate")) < 0) {
					Integer row = (Integer) rowEntry.getKey();
					// The lane remembers only the end of the group placed in it last.
					rowToMaxValueMap.put(row,
						(Long) ((Map) groupIdToDateMapEntry.getValue()).get("endDate"));
					groupIdToRowMap.put((String) groupIdToDateMapEntry.getKey(), row);
					isSetRow = Boolean.TRUE;
					break;
				}
			}
			if (!isSetRow) {
				++rows;
				rowToMaxValueMap.put(rows, (Long) ((Map) groupIdToDateMapEntry.getValue()).get("endDate"));
				groupIdToRowMap.put((String) groupIdToDateMapEntry.getKey(), rows);
			}
		}
		// Lanes are 1-based; each task gets its group's lane as its current row before joining the
		// result list.
		taskPendingDatas.stream().forEach((x) -> {
			x.setCurRow(
				(Integer) groupIdToRowMap.get(x.getParentObjId() + "_" + x.getTaskEntryId()));
		});
		taskResultDatas.addAll(taskPendingDatas);
		return rows;
	}

	/**
	 * Pixel width of the widest label drawn from the bar start: the description plus 14 pixels per
	 * icon, the inner description, or the bottom description. Example: a 40-pixel description with
	 * 2 icons, a 30-pixel inner text and no bottom text give 68, returned as 76 with the offset;
	 * with no text at all the result is 0. The icon list must not be null.
	 */
	private static int getMaxPixelOfStr(GanttTaskModel taskPendingData) {
		// 判空
		int descLength =
			taskPendingData.getDesc() == null ? 0 : fm.stringWidth(taskPendingData.getDesc());
		descLength += (taskPendingData.getDescIconList().size() * 14);
		int innerDescLength =
			taskPendingData.getInnerDesc() == null ? 0 : fm.stringWidth(taskPendingData.getInnerDesc());
		int botDescLength =
			taskPendingData.getBotDesc() == null ? 0 : fm.stringWidth(taskPendingData.getBotDesc());
		// 取label的常见描述最大长度
		int max = descLength > innerDescLength ? descLength : innerDescLength;
		max = max > botDescLength ? max : botDescLength;
		return max == 0 ? 0 : max + textOffSet;
	}

	/**
	 * Blank text measures 0 pixels, so it adds no time.
	 */
	private static int getPixelOfStr(String desc) {
		if (StringUtils.isBlank(desc)) {
			return 0;
		}
		return fm.stringWidth(desc);
	}

	/**
	 * Moves a time forward by the time span that a pixel width covers at the current scale.
	 */
	private static Long getEndDate(Long startDate, int pixel, DateValueEnum timeRule,
		BigDecimal showScale) {
		return startDate + getDateOfPix(pixel, timeRule, showScale);
	}

	/**
	 * 像素宽度 / 单刻度宽度 乘以 timeRule 对应的时间值
	 *
	 * @param pixel
	 * @param timeRule
	 * @param showScale
	 */
	private static Long getDateOfPix(int pixel, DateValueEnum timeRule, BigDecimal showScale) {
		// Example: 50 pixels at show scale 1 span 50 / 25 = 2 cells, which is twice the unit's
		// time value; at scale 2 the same text spans one unit. The quotient is rounded to 2
		// decimals and then truncated to a long.
		BigDecimal bigDecimal = (new BigDecimal(Integer.toString(pixel))).multiply(timeRule.getValue())
			.divide(baseWidth.multiply(showScale), 2, RoundingMode.HALF_UP);
		return bigDecimal.longValue();
	}

	/**
	 * Kept for compatibility; always returns null.
	 */
	@Deprecated
	public static String getDescDynamicObject(DynamicObject dyn, GanttBuildContext context, String crossObj,
		String corssType, String fieldType) {
		return null;
	}

	/**
	 * Returns label texts, keyed by content location, for one bill and cross setting. A bill
	 * without a custom Gantt source uses the cross settings of the Gantt source object; otherwise
	 * the entries of its custom source are used.
	 */
	public static Map<String, String> getDescDynamicObject(DynamicObject dyn, GanttBuildContext context,
		String crossObj, String corssType, DynamicObject customGanttSource) {
		if (customGanttSource == null) {
			return getDescDynamicObjectByOldGanttSource(dyn, context, crossObj, corssType);
		}
		return getDescDynamicObjectByCustomGanttSource(dyn, context, crossObj, corssType, customGanttSource);
	}

	/**
	 * The custom source is looked up by the bill's id in the context's map, and a missing entry
	 * selects the older configuration.
	 */
	public static Map<String, String> getDescDynamicObject(DynamicObject dyn, GanttBuildContext context,
		String crossObj, String corssType) {
		DynamicObject customGanttSource = (DynamicObject) context.getCustomGanttSourceMap()
			.get(dyn.getLong("id"));
		return getDescDynamicObject(dyn, context, crossObj, corssType, customGanttSource);
	}

	private static Map<String, String> getDescDynamicObjectByOldGanttSource(DynamicObject dyn,
		GanttBuildContext context, String crossObj, String corssType) {
		DynamicObject mGantt = context.getmGanttSourceObj();
		// ischange selects which columns of the content rows hold the label settings.
		boolean isChange = mGantt.getBoolean("ischange");
		List<String> entryTagList = context.getEntryTagList();
		Map<String, List<ValueMapItem>> comboItemsMap = context.getComboItemsMap();
		Map<String, DecimalPropModel> decimalPropMap = context.getDecimalPropMap();
		DynamicObjectCollection colls = (DynamicObjectCollection) mGantt
			.getDynamicObjectCollection("crossset");
		StringBuilder builder = new StringBuilder();
		Map<String, String> result = new HashMap(16);
		// Every cross row matching both the cross object and the cross type, with an absent type
		// counting as an empty string, fills the result, and a later match overwrites an earlier
		// one. A matching row without content rows ends the scan, keeping what was already
		// collected.
		for (DynamicObject coll : colls) {
			String tcrossobj = coll.getString("crossobj");
			DynamicObject crossTypeObj = coll.getDynamicObject("crosstype");
			String tcrosstype = Objects.isNull(crossTypeObj) ? ""
				: crossTypeObj.getString("crosstype");
			if (!tcrossobj.equals(crossObj) || !tcrosstype.equals(corssType)) {
				continue;
			}
			DynamicObjectCollection crossCotentEntry = coll
				.getDynamicObjectCollection("crosscontententry");
			if (CollectionUtils.isEmpty(crossCotentEntry)) {
				break;
			}
			// One text is computed per content location, with the shared builder cleared before
			// each.
			for (GanttContentLocationEnum ganttContentLocationEnum : GanttContentLocationEnum.values()) {
				builder.setLength(0);
				String fieldType = ganttContentLocationEnum.getValue();
				String value = getGanttContentLocationValue(dyn, context, crossObj, corssType, isChange,
					entryTagList, comboItemsMap, decimalPropMap, builder, crossCotentEntry, fieldType);
				result.put(ganttContentLocationEnum.getValue(), value);
			}
		}
		return result;
	}

	/**
	 * Builds one location's label text from the content rows of the older configuration, using the
	 * content row for the current view.
	 */
	private static String getGanttContentLocationValue(DynamicObject dyn, GanttBuildContext context,
		String crossObj, String corssType, boolean isChange, List<String> entryTagList,
		Map<String, List<ValueMapItem>> comboItemsMap, Map<String, DecimalPropModel> decimalPropMap,
		StringBuilder builder, DynamicObjectCollection crossCotentEntry, String fieldType) {
		String content = "";
		String labeltype = "";
		String labelformat = "";
		// Without ischange the kind stays 1, so only the ischange configuration can select a
		// custom implementation.
		String labelKind = "1";
		String connector = "";
		DynamicObject crossCotent;
		if (isChange) {
			// With ischange the content row must match both the view id and the label seat; no
			// match gives null for that location.
			crossCotent = (DynamicObject) crossCotentEntry.stream()
				.filter(
					(x) -> context.getDataModelEntity().getLong("viewid") == x.getLong("cviewid")
						&& StringUtils.equals(x.getString("lableseat"), fieldType))
				.findFirst().orElse((DynamicObject) null);
			if (crossCotent == null) { return null; }
			content = crossCotent.getString("labelflag");
			connector = crossCotent.getString("labelconnector");
			labeltype = crossCotent.getString("lbltype");
			labelformat = crossCotent.getString("lblformat");
			labelKind = crossCotent.getString("labelkind");
		} else {
			// Without ischange the first row for the view is used and the location picks the
			// column set; a location other than UP, TIP or CENTRE gives null.
			crossCotent = (DynamicObject) crossCotentEntry.stream().filter((x) -> {
				return context.getDataModelEntity().getLong("viewid") == x.getLong("cviewid");
			}).findFirst().orElse((DynamicObject) null);
			if (crossCotent == null) { return null; }
			if (GanttContentLocationEnum.UP.getValue().equals(fieldType)) {
				content = crossCotent.getString("entrycrossflagcontent");
				connector = crossCotent.getString("entryflagconnector");
				labeltype = crossCotent.getString("ltype");
				labelformat = crossCotent.getString("labelformat");
			} else if (GanttContentLocationEnum.TIP.getValue().equals(fieldType)) {
				content = crossCotent.getString("entrycrossflagdetailconte");
				connector = crossCotent.getString("entryflagdetailconnector");
				labeltype = crossCotent.getString("ltypeonewo");
				labelformat = crossCotent.getString("labelformattwo");
			} else if (GanttContentLocationEnum.CENTRE.getValue().equals(fieldType)) {
				content = crossCotent.getString("entrycrossfcone");
				connector = crossCotent.getString("entryflagconnectorone");
				labeltype = crossCotent.getString("ltypeone");
				labelformat = crossCotent.getString("labelformatone");
			} else {
				return null;
			}
		}
		// Kind 2 delegates to a configured implementation class; a missing implementation gives an
		// empty string.
		if (StringUtils.equals(labelKind, "2")) {
			DynamicObject customerDyn = crossCotent.getDynamicObject("customimpl");
			if (customerDyn == null) { return ""; }
			String implClass = customerDyn.getString("implclass");
			return getCustomerValue(dyn, context, crossObj, corssType, implClass);
		} else {
			// Content, types and formats are comma lists. Types and formats are used by position
			// only when their count equals the field count, and the position advances only on
			// non-blank field names. Example: fields billno,qty with connector / give B001/5 once
			// the trailing connector is cut; an empty content string splits into one blank entry
			// and yields an empty string.
			String[] fieldArrays = content.split(",");
			String[] labeltypeArrays = labeltype.split(",");
			String[] labelformatArrays = labelformat.split(",");
			int index = 0;
			for (String fields : fieldArrays) {
				if (StringUtils.isBlank(fields)) {
					builder.append(connector);
				} else {
					String ltype = labeltypeArrays.length != fieldArrays.length ? "" : labeltypeArrays[index];
					String lformat =
						labelformatArrays.length != fieldArrays.length ? "" : labelformatArrays[index];
					// A field that begins with an entry tag is read from the first row of that
					// entry, with the tag and the following separator character stripped; an empty
					// entry contributes only the connector.
					String entryTag = getEntryTag(entryTagList, fields);
					if (StringUtils.isNotBlank(entryTag)) {
						fields = fields.substring(entryTag.length() + 1);
						DynamicObjectCollection entryList =
							(DynamicObjectCollection) dyn.getDynamicObjectCollection(entryTag);
						if (!CollectionUtils.isEmpty(entryList)) {
							DynamicObject dynamicObject = (DynamicObject) entryList.get(0);
							Object value = getValue(dynamicObject, comboItemsMap, decimalPropMap, fields, ltype,
								lformat, fieldType);
							builder.append(value).append(connector);
						} else {
							builder.append(connector);
						}
					} else {
						Object value = getValue(dyn, comboItemsMap, decimalPropMap, fields, ltype, lformat,
							fieldType);
						builder.append(value).append(connector);
					}

					++index;
				}
			}
			// Each field appended its connector, so the last one is removed.
			builder.setLength(builder.length() - connector.length());
			return builder.toString();
		}
	}

	/**
	 * Finds the custom-source entry for this cross object and type, and computes a text for each
	 * of its content rows, keyed by the row's content location; a later row with the same location
	 * overwrites an earlier one. No matching entry gives an immutable empty map.
	 */
	private static Map<String, String> getDescDynamicObjectByCustomGanttSource(DynamicObject dyn,
		GanttBuildContext context, String crossObj, String corssType, DynamicObject customGanttSource) {
		DynamicObjectCollection entryColl = customGanttSource
			.getDynamicObjectCollection("entryentity");
		DynamicObject entryDyn = (DynamicObject) entryColl.stream()
			.filter(
				(x) -> StringUtils.equals(x.getString("crossobj"), crossObj) && StringUtils
					.equals(Objects.isNull(x.getDynamicObject("crosstype")) ? ""
						: x.getDynamicObject("crosstype").getString("crosstype"), corssType))
			.findFirst().orElse((DynamicObject) null);
		if (entryDyn == null) { return Collections.emptyMap(); }
		DynamicObjectCollection subEntryColl = entryDyn.getDynamicObjectCollection("subentryentity");
		StringBuilder builder = new StringBuilder();
		Map<String, String> result = new HashMap(16);
		for (DynamicObject crossCotent : subEntryColl) {
			builder.setLength(0);
			String fieldType = crossCotent.getString("contentlocation");
			String value = getGanttContentLocationValue(dyn, context, crossObj, corssType, builder, fieldType,
				crossCotent);
			result.put(fieldType, value);
		}
		return result;
	}

	/**
	 * Builds one label text from a custom-source content row. Content type 1 joins fields as the
	 * older configuration does, with the same positional rule for types and formats; type 2 calls
	 * a custom implementation; type 3 returns the fixed note text.
	 */
	private static String getGanttContentLocationValue(DynamicObject dyn, GanttBuildContext context,
		String crossObj, String corssType, StringBuilder builder, String fieldType,
		DynamicObject crossCotent) {
		String connector = "";
		String labelKind = crossCotent.getString("contenttype");
		if (StringUtils.equals("1", labelKind)) {
			String content = crossCotent.getString("fieldcontentdesc");
			connector = crossCotent.getString("concatflag");
			String labeltype = crossCotent.getString("lbltype");
			String labelformat = crossCotent.getString("lblformat");
			String[] fieldArrays = content.split(",");
			String[] labeltypeArrays = labeltype.split(",");
			String[] labelformatArrays = labelformat.split(",");
			int index = 0;
			for (String fields : fieldArrays) {
				if (StringUtils.isBlank(fields)) {
					builder.append("").append(connector);
				} else {
					String ltype = labeltypeArrays.length != fieldArrays.length ? "" : labeltypeArrays[index];
					String lformat =
						labelformatArrays.length != fieldArrays.length ? "" : labelformatArrays[index];
					String entryTag = getEntryTag(context.getEntryTagList(), fields);
					if (StringUtils.isNotBlank(entryTag)) {
						fields = fields.substring(entryTag.length() + 1);
						DynamicObjectCollection entryList =
							(DynamicObjectCollection) dyn.getDynamicObjectCollection(entryTag);
						if (!CollectionUtils.isEmpty(entryList)) {
							DynamicObject dynamicObject = (DynamicObject) entryList.get(0);
							Object value =
								getValue(dynamicObject, context.getComboItemsMap(), context.getDecimalPropMap(),
									fields, ltype, lformat, fieldType);
							builder.append(value).append(connector);
						} else {
							builder.append("").append(connector);
						}
					} else {
						Object value = getValue(dyn, context.getComboItemsMap(), context.getDecimalPropMap(),
							fields, ltype, lformat, fieldType);
						builder.append(value).append(connector);
					}
					++index;
				}
			}
		} else if (StringUtils.equals("2", labelKind)) {
			DynamicObject customerDyn = crossCotent.getDynamicObject("customimpl");
			if (customerDyn == null) { return ""; }
			String implClass = customerDyn.getString("implclass");
			return getCustomerValue(dyn, context, crossObj, corssType, implClass);
		} else if (StringUtils.equals("3", labelKind)) {
			return crossCotent.getString("contentnote");
		}
		// For any other content type nothing was appended and the connector is empty, so the
		// result is an empty string, since the calling loop clears the builder first.
		builder.setLength(builder.length() - connector.length());
		return builder.toString();
	}

	/**
	 * Builds a map holding an empty string for every content location.
	 */
	private static EnumMap<GanttContentLocationEnum, String> createEmptyGanttContentLocationEnumMap() {
		EnumMap<GanttContentLocationEnum, String> result = new EnumMap(GanttContentLocationEnum.class);
		for (GanttContentLocationEnum ganttContentLocationEnum : GanttContentLocationEnum.values()) {
			result.put(ganttContentLocationEnum, "");
		}
		return result;
	}

	/**
	 * 客户自定义内容
	 *
	 * @param dyn
	 * @param context
	 * @param crossObj
	 * @param corssType
	 * @param implClass
	 * @return
	 */
	private static String getCustomerValue(DynamicObject dyn, GanttBuildContext context,
		String crossObj, String corssType, String implClass) {
		// The class name is resolved to a shared instance through the platform type container. A
		// blank name, or an instance that does not implement CustomerContentService, gives an
		// empty string.
		if (StringUtils.isNotBlank(implClass)) {
			Object classInstance = TypesContainer.getOrRegisterSingletonInstance(implClass);
			if (classInstance instanceof CustomerContentService) {
				CustomerContentService contentService = (CustomerContentService) classInstance;
				String customerValue = contentService.getCustomerValue(context, dyn, crossObj, corssType);
				return customerValue;
			}
		}
		return "";
	}

	/**
	 * Returns the first tag, in list order, that is a prefix of the field name, or an empty string
	 * if none is. When one tag is a prefix of another, list order decides which one matches.
	 */
	private static String getEntryTag(List<String> entryTagList, String fields) {
		String entryTag = "";
		for (String entry : entryTagList) {
			if (fields.startsWith(entry)) {
				entryTag = entry;
				break;
			}
		}
		return entryTag;
	}

	/**
	 * Formats one field value for a label, checking in this order: null becomes -, a combo value
	 * becomes its display name, a decimal property is rounded to its scale, and then the date and
	 * percentage label types apply. Anything else is returned as it is.
	 */
	private static Object getValue(DynamicObject dyn,
		Map<String, List<ValueMapItem>> comboItemsMap, Map<String, DecimalPropModel> decimalPropMap,
		String fields, String labeltype, String labelformat, String fieldType) {
		Object value = dyn.get(fields);
		if (Objects.isNull(value)) {
			value = "-";
		} else {
			// Combo items are matched by equality with the stored value; with no match, the value
			// falls through to the later checks.
			List<ValueMapItem> valueMapItems = comboItemsMap.get(fields);
			if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(valueMapItems)) {
				for (ValueMapItem valueMapItem : valueMapItems) {
					if (valueMapItem.getValue().equals(value)) {
						return valueMapItem.getName().toString();
					}
				}
			}
			// Decimal fields are rounded half-up to the configured scale and optionally stripped
			// of trailing zeros. Example: 2.5 with scale 2 gives 2.50, or 2.5 when zeros are
			// hidden.
			DecimalPropModel decimalPropModel = (DecimalPropModel) decimalPropMap.get(fields);
			if (decimalPropModel != null) {
				BigDecimal bigDecimal = (new BigDecimal(value.toString()))
					.setScale(decimalPropModel.getScale(), RoundingMode.HALF_UP);
				if (decimalPropModel.getNoDisplayScaleZero()) {
					bigDecimal = bigDecimal.stripTrailingZeros();
				}
				return bigDecimal.toPlainString();
			}
			// Date or percentage formatting applies only when both the type and the format are
			// set.
			if (StringUtils.isNotEmpty(labeltype) && StringUtils.isNotEmpty(labelformat)) {
				if (labeltype.equals(GanttLabelTypeEnum.DATE.getValue())) {
					// Only Timestamp values are date-formatted; other values fall through
					// unformatted.
					if (value instanceof Timestamp) {
						Date date = new Date(((Timestamp) value).getTime());
						try {
							return DateUtils.formatDate(date, new Object[] {labelformat});
						} catch (Exception e) {
							// A format that the date utility rejects raises a business exception
							// naming the label location.
							String errormsg = String.format(ResManager.loadKDString(
								"数据源横道类型标签设置%s配置有误。", "GanttDealDataUtils_2",
								"bd-mpdm-gantt", new Object[0]), GanttLabelFiledTypeEnum
									.get(fieldType).getName());
							throw new KDBizException(errormsg);
						}
					}
				} else if (labeltype.equals(GanttLabelTypeEnum.PERCENTAGE.getValue())) {
					// The percentage format is appended as a suffix, without scaling: 0.5 with %
					// becomes 0.5%.
					if (value instanceof BigDecimal) {
						return ((BigDecimal) value).toPlainString() + labelformat;
					}

					// Other numbers use their default string form followed by the suffix.
					if (value instanceof Number) {
						return value + labelformat;
					}
				}
			}
		}
		return value;
	}

}
