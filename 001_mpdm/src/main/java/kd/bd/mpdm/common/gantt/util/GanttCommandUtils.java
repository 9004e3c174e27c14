/*
 * Static helpers for a Gantt list page, grouped around three flows. Zoom changes run through
 * changeScaleOrUnit: it reads the page-level "pageShowSet" cache and, for each data model, its
 * cached model, build context and row and task lists. It rebuilds the row layout, pushes the model
 * to that model's custom control and writes the caches back. Drag checks run judgeCanDrag, then
 * verifyTime, then returnNullData, which clears the "ganttctl" control so the front end applies
 * nothing. Opening a record runs createFormShowParamter and the mutex-aware showBillForm overload
 * on a shared thread pool. resolutionGanttSourceToRule turns the Gantt source's configured filter
 * conditions into per-record bar colors, icons and pictures on the build context.
 */
package kd.bd.mpdm.common.gantt.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.enums.GanttAreaTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildPreModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelSummaryViewDataBuild;
import kd.bd.mpdm.common.utils.MMCCommonThreadPoolUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;

/**
 * 甘特业务处理命令公共方法类
 *
 */
public class GanttCommandUtils {

    /**
     * Form key compared in createFormShowParamter and showBillFormHistory; a task whose
     * scheduletype is "3" is redirected to the pmts_milestone form.
     */
    private static String TASK_ENTITY = "pmts_task";

    private static String WBS_ENTITY = "pmts_wbs";

    /**
     * Field queried on the task entity to choose between the task form and the pmts_milestone
     * form.
     */
    private static String SCHEDULETYPE = "scheduletype";

    /**
     * 任务或WBS ID
     */
    public static final String ID = "id";

    public static final String WBS = "wbs";

    /**
     * Pool taken once, when the class loads, from MMCCommonThreadPoolUtil; only showBillForm(ctx,
     * objId, metaKey) submits work to it.
     */
    private final static ThreadExecutorService executorService = getExecutorService();

    private static ThreadExecutorService getExecutorService() {
        return MMCCommonThreadPoolUtil.getThreadExecutorService();
    }

    /**
     * Used only by openGanttDealDefaultScheme, to log a failed scheme update.
     */
    private static Log logger = LogFactory.getLog(GanttCommandUtils.class);

    @Deprecated
    public static void updateTaskOrder(GanttCommandContext ctx, GanttTaskModel taskModel, Map<String, Object> pageData) {
    }

    /**
     * 获取单据编号
     *
     * @param dynObj
     * @return
     */
    public static String getBillNo(DynamicObject dynObj) {
        // Picks the code field by entity kind. Base data reads "number", except
        // mpdm_workcenter_info, which reads the master record's number through "masterid.number".
        // Bills read "billno". Any other entity type returns null.
        IDataEntityType entitytype = dynObj.getDataEntityType();
        String number = null;
        if (entitytype instanceof BasedataEntityType) {
            boolean isWorkCenter = "mpdm_workcenter_info".equals(entitytype.getName());
            if (isWorkCenter) {
                number = dynObj.getString("masterid.number");
            } else {
                number = dynObj.getString("number");
            }
        } else if (entitytype instanceof BillEntityType) {
            number = dynObj.getString("billno");
        }
        return number;
    }

    /**
     * 获取单据名称
     *
     * @param dynObj
     * @return
     */
    public static String getBillName(DynamicObject dynObj) {
        // Same branching as getBillNo, with "name" fields for base data. For bill entities the
        // bill number is returned as the name.
        IDataEntityType entitytype = dynObj.getDataEntityType();
        String number = null;
        if (entitytype instanceof BasedataEntityType) {
            boolean isWorkCenter = "mpdm_workcenter_info".equals(entitytype.getName());
            if (isWorkCenter) {
                number = dynObj.getString("masterid.name");
            } else {
                number = dynObj.getString("name");
            }
        } else if (entitytype instanceof BillEntityType) {
            number = dynObj.getString("billno");
        }
        return number;
    }

    /**
     * 获取上一层级实体单位的编码
     *
     * @param taskUpEntityNumber
     * @return
     */
    public static String getQueryField(String taskUpEntityNumber) {
        // Builds a select list in which the code column is aliased to "number", so callers read
        // one column name whatever the entity kind. For example, mpdm_workcenter_info gives "id,
        // masterid.number number, profitworkcenter", and a bill gives "id, billno number".
        IDataEntityType type = MetadataServiceHelper.getDataEntityType(taskUpEntityNumber);
        String queryField = "id, ";
        if (type instanceof BasedataEntityType) {

            boolean isWorkCenter = "mpdm_workcenter_info".equals(type.getName());
            if (isWorkCenter) {
                queryField += "masterid.number number, profitworkcenter";
            } else {
                queryField += "number number";
            }

        } else if (type instanceof BillEntityType) {
            queryField += "billno number";
        }
        return queryField;
    }

    /**
     * Relabels the "bar_show" toolbar item with the localized word plus the percentage, e.g. scale
     * 80 appends "（80%）". The text map is keyed by the current locale tag, so only the current
     * language's caption is replaced.
     */
    public static void updataShowScale(IFormView view, int scale) {
        Map<String, Object> fieldMap = new HashMap<>();
        Map<String, Object> textMap = new HashMap<>();
        String langTag = Lang.get().getLocale().toString();
        textMap.put(langTag, ResManager.loadKDString("显示", "GanttCommandUtils_0", "bd-mpdm-gantt", new Object[0]).concat("（").concat(
                Integer.toString(scale)).concat("%）"));
        fieldMap.put("text", textMap);
        // 显示
        view.updateControlMetadata("bar_show", fieldMap);
    }

    /**
     * Relabels the "timerule" item with the time-scale caption built by getTimeScaleStr, again
     * keyed by the current locale tag.
     */
    public static void updataTimeScale(IFormView view, String timeScale) {
        Map<String, Object> fieldMap = new HashMap<>(1);
        Map<String, Object> textMap = new HashMap<>(1);
        String langTag = Lang.get().getLocale().toString();
        textMap.put(langTag, getTimeScaleStr(timeScale));
        fieldMap.put("text", textMap);
        // 时间标尺
        view.updateControlMetadata("timerule", fieldMap);
    }

    /**
     * Maps the four button keys bar_dependhour, bar_dependday, bar_dependweek and bar_dependmonth
     * to an hour, day, week or month suffix. Any other key, including null, leaves the plain
     * caption.
     */
    private static String getTimeScaleStr(String timeScale) {
        String timeScaleStr = ResManager.loadKDString("时间标尺", "GanttCommandUtils_7", "bd-mpdm-gantt", new Object[0]);
        if (StringUtils.equals("bar_dependhour", timeScale)) {
            timeScaleStr =
                timeScaleStr.concat(ResManager.loadKDString("（时）", "GanttCommandUtils_8", "bd-mpdm-gantt", new Object[0]));
        } else if (StringUtils.equals("bar_dependday", timeScale)) {
            timeScaleStr =
                timeScaleStr.concat(ResManager.loadKDString("（天）", "GanttCommandUtils_9", "bd-mpdm-gantt", new Object[0]));
        } else if (StringUtils.equals("bar_dependweek", timeScale)) {
            timeScaleStr =
                timeScaleStr.concat(ResManager.loadKDString("（周）", "GanttCommandUtils_10", "bd-mpdm-gantt", new Object[0]));
        } else if (StringUtils.equals("bar_dependmonth", timeScale)) {
            timeScaleStr =
                timeScaleStr.concat(ResManager.loadKDString("（月）", "GanttCommandUtils_11", "bd-mpdm-gantt", new Object[0]));
        }
        return timeScaleStr;
    }

    /**
     * Page-level settings are read first because each data model below copies its timeline rows
     * and vertical mode from them.
     */
    public static void changeScaleOrUnit(GanttCommandContext ctx, String cellUnitType, String scale) {
        GanttPageShowModel pageShowModel = GanttCacheUtils.getCacheBigObject(ctx.getView().getPageId(), "pageShowSet");
        // 甘特缩放单元时，重新计算剩下的显示行数
        pageShowModel.setCellScale(new BigDecimal(scale));
        // The scale string goes through new BigDecimal, so a non-numeric value throws
        // NumberFormatException before any cache is touched.
        pageShowModel.setCellUnitType(cellUnitType);
        // Timeline rows start from the configured row count and are forced to 2 for any unit other
        // than "day"; e.g. switching to "week" shows two header rows even if three are configured.
        pageShowModel.setTimelineShowRows(pageShowModel.getTimelineRows());
        if (!"day".equals(cellUnitType)) {
            pageShowModel.setTimelineShowRows(2);
        }
        List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(ctx.getPageCache().getPageId());
        Map<String, String> modelTypeToCtrlMap = GanttDataUtils.getModelTypeToCtrlMap(ctx.getPageCache().getPageId());
        IPageCache pageCache = ctx.getView().getPageCache();
        boolean isPrintModel = false;
        // Each data model type has its own control and its own cache entries, found through
        // modelTypeToCtrlMap, so every Gantt on the page is rebuilt with the same unit and scale.
        for (String dataModelType : dataModelTypeList) {
            String ganttCtl = modelTypeToCtrlMap.get(dataModelType);
            GanttGlobalModel model =
                GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, dataModelType, "model");
            model.getViewSchem().setCellUnitType(cellUnitType);
            model.getViewSchem().setCellScale(new BigDecimal(scale));
            model.getViewSchem().setTimelineShowRows(pageShowModel.getTimelineShowRows());
            model.getViewSchem().setIsVerticalMode(pageShowModel.getIsVerticalMode());
            // Overwritten on every pass, so after the loop it holds the last data model's print
            // flag, and that value decides whether user configuration is saved at the end.
            isPrintModel = model.getViewSchem().getIsPrintModeShow();
            GanttBuildContext ganttBuildContext =
                GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, dataModelType, "ganttBuildContext");
            // The pre-model is updated before dealData runs, because dealData lays out rows from
            // this build context.
            GanttBuildPreModel preModel = ganttBuildContext.getPreModel();
            preModel.setCellUnitType(cellUnitType);
            preModel.setScale(scale);

            List<GanttRowDataModel> rowDatas =
                GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, dataModelType, "dataList");
            List<GanttTaskModel> taskDatas =
                GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, dataModelType, "taskDataList");
            // Recomputes the plan-area row-number maps for the new unit and scale; they are merged
            // into pageData below.
            Map<String, Object> ganttRowNumModelMap =
                GanttDealDataUtils.dealData(rowDatas, taskDatas, ganttBuildContext, GanttAreaTypeEnum.PLANAREA);
            // 处理缓存的数据
            if (!isPrintModel) {
                // treeIndex holds how many rows were loaded so far. Outside print mode only that
                // prefix is sent, plus the tasks whose group id belongs to a sent row. For
                // example, "50" with 120 cached rows sends rows 0–49. A value not below the row
                // count sends everything. Print mode always sends all rows.
                String treeIndexStr = (String)GanttCacheUtils.getCacheWithDataModel(pageCache, dataModelType, "treeIndex");
                if (StringUtils.isNotBlank(treeIndexStr)) {
                    int endIndex = Integer.parseInt(treeIndexStr) ;
                    if (endIndex < rowDatas.size()) {
                        rowDatas = rowDatas.subList(0, endIndex);
                        Set<String> rowIdSet = rowDatas.stream().map(x -> x.getId()).collect(Collectors.toSet());
                        taskDatas = taskDatas.stream().filter(x -> rowIdSet.contains(x.getGroupId())).collect(Collectors.toList());
                    }
                }
            }
            // These puts come before putAll, so any key that also appears in ganttRowNumModelMap
            // is overwritten by the recomputed layout.
            model.getPageData().put("dataList", rowDatas);
            model.getPageData().put("taskDataList", taskDatas);
            model.getPageData().put("hasNext", ganttBuildContext.getHasNext());
            model.getPageData().putAll(ganttRowNumModelMap);

            boolean toDoShow = preModel.getToDoShow();
            if (toDoShow) {
                List<GanttRowDataModel> rowDataModelList =
                    GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, dataModelType, "toDoDataList");
                List<GanttTaskModel> taskModelList =
                    GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, dataModelType, "toDoTaskDataList");
                Map<String, Object> toDoMap =
                    GanttDealDataUtils.dealData(rowDataModelList, taskModelList, ganttBuildContext, GanttAreaTypeEnum.TODOAREA);
                model.getTodo().put("dataList", rowDataModelList);
                model.getTodo().put("taskDataList", taskModelList);
                model.getTodo().put("showRows", 4);
                if (model.getViewSchem().getIsPrintModeShow()) {
                    model.getTodo().put("showRows", ((Map<String, Integer>)toDoMap.get("dataListMap")).get("totalRow"));
                }
                model.getTodo().putAll(toDoMap);
            }
            // The summary is rebuilt from the updated build context only when the scheme enables
            // it; otherwise the model keeps whatever summary it already had.
            if (ganttBuildContext.getSchemModel().getSummaryShow()) {
                GanttModelSummaryViewDataBuild build = new GanttModelSummaryViewDataBuild();
                build.buildSummaryData(ganttBuildContext);
                model.setSummary(build.getSummaryResult());
            }
            model.setStayInPlace(true);
            // The control key comes from modelTypeToCtrlMap; a data model type with no mapping
            // gives a null key here.
            CustomControl custCtl = (CustomControl)ctx.getView().getControl(ganttCtl);
            custCtl.setData(model);
            // The model is cached after setData, so later commands start from the rescaled state.
            // The view scheme is cached separately only outside print mode, so print-mode zooming
            // does not persist.
            GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, dataModelType, "model", model);
            // 更新视图设置到缓存
            if (!isPrintModel) {
                GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, dataModelType, "viewSchem", model.getViewSchem());
            }
        }
        // 更新页面缓存
        GanttCacheUtils.cacheBigObject(ctx.getView().getPageId(), "pageShowSet", pageShowModel);
        // 更新用户个人配置
        if (!isPrintModel) {
            // Saving user configuration casts the view to ListView, so this method assumes it runs
            // on a list page.
            GanttUserConfigUtils.setConfig((ListView)ctx.getView(), pageShowModel);
        }
    }
    /**
     * 方法公共返回null,使甘特不执行任何操作
     * 
     * @param ctx
     */
    public static void returnNullData(GanttCommandContext ctx) {
        // Setting null data tells the front end to do nothing with the command. Only the control
        // keyed "ganttctl" is cleared, even on pages whose Gantt controls use other keys.
        CustomControl ctrl = (CustomControl)ctx.getView().getControl("ganttctl");
        ctrl.setData(null);
    }

    @Deprecated
    public static boolean isTaskView(GanttCommandContext ctx) {
        // Returns true when the cached current view entity id equals the id of an "entityselect"
        // row whose gantttype is "B". Ids are compared as decimal strings.
        String currentEntity = (String)GanttCacheUtils.getCache(ctx.getPageCache(), "viewSchemEntity");
        DynamicObject mGanttSourceObj =
            GanttCacheUtils.getCacheBigObject(ctx.getPageCache().getPageId(), "datasource");
        DynamicObjectCollection entitySelects = mGanttSourceObj.getDynamicObjectCollection("entityselect");
        List<DynamicObject> collect = entitySelects.stream().filter(x -> "B".equals(x.getString("gantttype")))
            .collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(collect)) {
            List<String> taskDataModelList =
                collect.stream().map(x -> Long.toString(x.getLong("id"))).collect(Collectors.toList());
            if (taskDataModelList.contains(currentEntity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 递归获取第一个节点的parentId,判断是否在任务组下
     *
     * @param planDataList
     * @param taskEntityIds
     * @param objId
     * @return
     */
    public static String getFirstResourceId(List<GanttRowDataModel> planDataList, String taskEntityIds, String objId) {
        // Walks up the parent chain while the row's entity flag is found in taskEntityIds. That
        // check is String.contains, so it is a substring match. The first object id whose entity
        // is not a task entity is returned. For example, task T1 under task group G under resource
        // R returns R's object id. An id not present in planDataList returns null.
        List<GanttRowDataModel> ganttRowDataModels =
            planDataList.stream().filter(x -> objId.equals(x.getObjId())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ganttRowDataModels)) {
            return null;
        }
        GanttRowDataModel ganttRowDataModel = ganttRowDataModels.get(0);
        if (taskEntityIds.contains(ganttRowDataModel.getEntityFlag())) {
            return getFirstResourceId(planDataList, taskEntityIds, ganttRowDataModel.getParentObjId());
        }
        return ganttRowDataModel.getObjId();
    }

    /**
     * 拖动时时间判断是否在可显示的时间范围内
     * 
     * @param ctx
     * @param startTime
     * @param endTime
     * @return
     */
    public static String verifyTime(GanttCommandContext ctx, long startTime, long endTime) {
        // Both bounds are epoch values stored as strings in the page cache; if either one is
        // blank, the check is skipped and dragging is allowed.
        String filterStartTimeStr = (String)GanttCacheUtils.getCache(ctx.getPageCache(), "filterStartTime");
        String filterEndTimeStr = (String)GanttCacheUtils.getCache(ctx.getPageCache(), "filterEndTime");
        if (StringUtils.isNotBlank(filterStartTimeStr) && StringUtils.isNotBlank(filterEndTimeStr)) {
            long filterStartTime = Long.parseLong(filterStartTimeStr);
            long filterEndTime = Long.parseLong(filterEndTimeStr);
            // Rejects only a bar lying wholly outside the window. With a filter of 100–200, a bar
            // 150–250 passes because it overlaps, while 200–300 fails because it starts exactly at
            // the end bound.
            if (filterStartTime > endTime || filterEndTime <= startTime) {
                String showMsg =
                    ResManager.loadKDString("横道不可拖拽至时间范围外。", "GanttCommandUtils_1", "bd-mpdm-gantt", new Object[0]);
                ctx.getView().showTipNotification(showMsg);
                returnNullData(ctx);
                return showMsg;
            }
        }
        return null;
    }

    /**
     * 打开单据表单
     *
     * @param ctx
     * @param objId
     * @param metaKey
     */
    public static void showBillForm(GanttCommandContext ctx, long objId, String metaKey) {
        // Request and operation contexts are handed to the pool so the worker runs as the current
        // user. The worker both builds the parameter and shows the form.
        Future<?> submit = executorService.submit(() -> {
            FormShowParameter formShowParamter = createFormShowParamter(objId, metaKey);
            showBillForm(ctx, formShowParamter);
            return null;
        }, MMCCommonThreadPoolUtil.TaskTypeEnum.PMC_TASK.getTaskTypeName(), RequestContext.get(), OperationContext.get());

        try {
            // Waits at most 3000 ms. Future.get with a timeout does not cancel the task, so a slow
            // task may still finish after the KDBizException is raised.
            submit.get(3000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new KDBizException(
                ResManager.loadKDString("网络超时，请刷新后重试。", "GanttCommandUtils_4", "bd-mpdm-gantt", new Object[0]));
        } catch (Exception e) {
            throw new KDBizException(String
                .format(ResManager.loadKDString("页面打开失败，请检查%s。", "GanttCommandUtils_5", "bd-mpdm-gantt", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 创建打开单据的表单参数
     *
     * @param objId
     * @param metaKey
     */
    public static FormShowParameter createFormShowParamter(long objId, String metaKey) {
        // Bills always open in a new main tab. Task and WBS forms also get a close callback naming
        // the GanttListPlugin class with action "close".
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(objId);
        if (metaKey.equals(TASK_ENTITY) || metaKey.equals(WBS_ENTITY)) {
            showParameter.setCloseCallBack(new CloseCallBack("kd.pmc.pmts.formplugin.gantt.GanttListPlugin", "close"));
            if (metaKey.equals(TASK_ENTITY)) {
                QFilter qFilter = new QFilter("id", "=", objId);
                // Only tasks are re-queried, to read scheduletype; a value of "3" replaces the
                // form key with pmts_milestone before it is set.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(metaKey, SCHEDULETYPE, qFilter.toArray());
                if (dynamicObject.getString(SCHEDULETYPE).equals("3")) {
                    metaKey = "pmts_milestone";
                }
            }
        }
        showParameter.setFormId(metaKey);
        return showParameter;
    }

    /**
     * 打开编辑单据表单
     *
     * @param ctx
     * @param showParameter
     */
    public static void showBillForm(GanttCommandContext ctx, FormShowParameter showParameter) {
        // 多页面编辑校验
        StringBuilder errorMsg = new StringBuilder();
        // The cast to BillShowParameter means the parameter must be a bill parameter, as
        // createFormShowParamter produces.
        String metaKey = showParameter.getFormId();
        Object objId = ((BillShowParameter)showParameter).getPkId();
        // Tries to take the "modify" mutex on the record. On success it is released at once, so
        // the lock serves only as a check that no one else is editing, and the form opens in edit
        // mode.
        boolean modify = MutexHelper.require(showParameter.getFormId(), objId, "modify", errorMsg);
        if (modify) {
            MutexHelper.release(metaKey, "modify", String.valueOf(objId));
            showParameter.setStatus(OperationStatus.EDIT);
            ctx.getView().showForm(showParameter);
        } else {
            // When the lock is held elsewhere, the lock message is shown as an OK/Cancel confirm
            // with entry 6 relabeled as viewing the bill. The answer goes to the plugin's
            // "showFormConfirmCallBack".
            ConfirmCallBackListener confirmCallBackListener =
                new ConfirmCallBackListener("showFormConfirmCallBack", ctx.getPlugin());
            Map<Integer, String> btnNameMaps = new HashMap<>(1);
            btnNameMaps.put(6, ResManager.loadKDString("查看单据", "GanttCommandUtils_2", "bd-mpdm-gantt", new Object[0]));
            List<MessageBoxLink> links = new ArrayList<>(1);
            ctx.getView().showConfirm(errorMsg.toString(), links, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBackListener, btnNameMaps);
            // The view-mode parameter is cached under "showForm", so the confirm callback can open
            // the record read-only from the cache.
            showParameter.setStatus(OperationStatus.VIEW);
            GanttCacheUtils.cacheBigObject(ctx.getView().getPageId(), "showForm", showParameter);
        }
    }

    public static void showBillFormHistory(GanttCommandContext ctx, long objId, String metaKey) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(objId);
        // The page id is the current user id, "_" and the object id; e.g. user 1001 and record 42
        // give "1001_42", so the same user reopening the same record targets the same page id.
        showParameter.setPageId(((Long)RequestContext.get().getCurrUserId()).toString().concat("_").concat(Long.toString(objId)));
        // Only tasks get the milestone redirection here. WBS gets no close callback, unlike
        // createFormShowParamter.
        if (metaKey.equals(TASK_ENTITY)) {
            QFilter qFilter = new QFilter("id", "=", objId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(metaKey, SCHEDULETYPE, qFilter.toArray());
            if (dynamicObject.getString(SCHEDULETYPE).equals("3")) {
                metaKey = "pmts_milestone";
            }
        }
        showParameter.setFormId(metaKey);
        showParameter.setStatus(OperationStatus.VIEW);
        // The form always opens in view mode with RemoveModifyPlugin added.
        showParameter.addCustPlugin("kd.bd.mpdm.formplugin.gantt.RemoveModifyPlugin");
        ctx.getView().showForm(showParameter);
    }

    public static void resolutionGanttSourceToRule(GanttBuildContext context, DynamicObject mGanttSourceObj) {
        // A null flag leaves the context's existing highlight group flag unchanged.
        String highGroupFlag = mGanttSourceObj.getString("highlightgroupflag");
        if (highGroupFlag != null) {
            context.setHighGroupFlag(highGroupFlag);
        }
        // 获取当前是否具有子视图
        String entryTag = GanttDataUtils.getEntryTag(mGanttSourceObj);

        // Maps record id strings to a color value.
        Map<String, String> idMapColor = new HashMap<>(16);

        DynamicObjectCollection featureColorGroups = mGanttSourceObj.getDynamicObjectCollection("colorentryentity");
        String taskEntityName = GanttUtils.getTaskEntityNumber(mGanttSourceObj);
        // Each color row with a non-blank condition is deserialized into a FilterCondition, built
        // into QFilters against the task entity and queried. Rows whose condition yields no
        // filters are skipped instead of matching every record.
        for (DynamicObject colorGroup : featureColorGroups) {
            String colorconditon = colorGroup.getString("colorcondfilter_tag");
            String colorValue = colorGroup.getString("colorvalue");
            if (StringUtils.isBlank(colorconditon)) {
                continue;
            }
            FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(colorconditon, FilterCondition.class);
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(taskEntityName);
            FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
            fb.buildFilter(false);
            List<QFilter> filters = fb.getQFilters();
            String selectField = "id";
            if (CollectionUtils.isEmpty(filters)) {
                continue;
            }
            // When the source has an entry tag, the entry's ids are selected and aliased back to
            // "id", so the loop reads one column name either way.
            if (StringUtils.isNotBlank(entryTag)) {
                selectField = String.format("%s.id id", entryTag);
            }
            DataSet datas = QueryServiceHelper.queryDataSet("colorentryentity_query", taskEntityName, selectField,
                filters.toArray(new QFilter[0]), null);
            while (datas.hasNext()) {
                Row data = datas.next();
                Long id = data.getLong("id");
                String idStr = String.valueOf(id);
                // Only empty slots are filled, so the first color row that matches a record wins;
                // later rows cannot override it.
                if (StringUtils.isBlank(idMapColor.get(idStr))) {
                    idMapColor.put(idStr, colorValue);
                }
            }
            datas.close();
        }
        context.setFeatureColorGroupMap(idMapColor);

        // Icon and picture maps are keyed by crossobj, crosstype and record id joined with "_";
        // e.g. object "A", type "B", id 15 gives "A_B_15". A missing cross type yields "A__15".
        Map<String, List<String>> idMapIcon = new HashMap<>(16);
        // 增加图片
        Map<String, List<String>> idMapPicture = new HashMap<>(16);
        DynamicObjectCollection colls = mGanttSourceObj.getDynamicObjectCollection("crossset");
        for (DynamicObject coll : colls) {
            String tCrossObj = coll.getString("crossobj");
            DynamicObject crossTypeObj = coll.getDynamicObject("crosstype");
            String tCrossType = Objects.isNull(crossTypeObj) ? "" : crossTypeObj.getString("crosstype");
            DynamicObjectCollection crossIconEntry = coll.getDynamicObjectCollection("crossiconset");
            // Cross rows without icon entries are skipped.
            if (CollectionUtils.isEmpty(crossIconEntry)) {
                continue;
            }
            for (DynamicObject iconDyn : crossIconEntry) {
                String iconCondition = iconDyn.getString("iconconditionvalue_tag");
                if (StringUtils.isBlank(iconCondition)) {
                    continue;
                }
                String iconUrl = iconDyn.getString("iconurl");
                String pictureUrl = iconDyn.getString("pictureurl");
                FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(iconCondition, FilterCondition.class);
                MainEntityType mainType = MetadataServiceHelper.getDataEntityType(taskEntityName);
                FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
                fb.buildFilter(false);
                // Same filter building as the color pass, with the same entry-tag aliasing and
                // skipping of empty filters.
                List<QFilter> filters = fb.getQFilters();
                String selectField = "id";
                if (CollectionUtils.isEmpty(filters)) {
                    continue;
                }
                if (StringUtils.isNotBlank(entryTag)) {
                    selectField = String.format("%s.id id", entryTag);
                }
                DataSet datas = QueryServiceHelper.queryDataSet("iconEntryEntity_query", taskEntityName, selectField,
                    filters.toArray(new QFilter[0]), null);
                try {
                    while (datas.hasNext()) {
                        Row data = datas.next();
                        Long id = data.getLong("id");
                        String corssIdKey = tCrossObj.concat("_").concat(tCrossType).concat("_").concat(String.valueOf(id));
                        if (StringUtils.isNotBlank(iconUrl)) {
                            // Unlike colors, icons and pictures accumulate: every matching entry
                            // appends its URL in entry order, and blank URLs are not added.
                            List<String> iconUrls = idMapIcon.getOrDefault(corssIdKey, new ArrayList<>());
                            iconUrls.add(iconUrl);
                            idMapIcon.put(corssIdKey, iconUrls);
                        }
                        if (StringUtils.isNotBlank(pictureUrl)) {
                            List<String> pictureUrls = idMapPicture.getOrDefault(corssIdKey, new ArrayList<>());
                            pictureUrls.add(pictureUrl);
                            idMapPicture.put(corssIdKey, pictureUrls);
                        }
                    }
                } finally {
                    // The data set is closed in finally, so a failure while reading rows still
                    // releases it.
                    datas.close();
                }
            }
        }
        // Both maps are set even when empty, replacing any earlier values on the context.
        context.setBarIconMap(idMapIcon);
        context.setBarPictureMap(idMapPicture);
    }

    /**
     * 为空判断
     *
     * @param groupObj
     * @return
     */
    public static long getIdJundeNull(DynamicObject groupObj) {
        // A null object maps to id 0, so callers get a primitive long without a null check.
        if (Objects.isNull(groupObj)) {
            return 0;
        }
        return groupObj.getLong("id");
    }

    /**
     * 判断是否可拖拽，不可拖拽返回理由
     *
     * @param ctx
     * @param ganttType
     * @param targetGanttType
     * @param startTime
     * @return
     */
    public static String judgeCanDrag(GanttCommandContext ctx, String ganttType, String targetGanttType, long startTime,
                                      long endTime) {
        // A bar from the plan area ("pageData") may be dropped only in the plan area. Crossing
        // areas shows a tip, clears the control and returns the message.
        if ("pageData".equals(ganttType) && !"pageData".equals(targetGanttType)) {
            String showMsg =
                ResManager.loadKDString("计划区横道不可拖拽至其他区。", "GanttCommandUtils_3", "bd-mpdm-gantt", new Object[0]);
            ctx.getView().showTipNotification(showMsg);
            returnNullData(ctx);
            return showMsg;
        }
        // Time bounds are checked only after the area rule passes; verifyTime does its own
        // notification and control clearing.
        String verifyResult = verifyTime(ctx, startTime, endTime);
        if (StringUtils.isNotBlank(verifyResult)) {
            return verifyResult;
        }
        // Null signals that the drag is allowed.
        return null;
    }

    /**
     * 获取当前实体的上级实体
     *
     * @param mGanttSourceObj
     * @param taskEntityIds
     * @param dataModeType
     * @return
     */
    public static String getTaskUpEntityNumber(DynamicObject mGanttSourceObj, String taskEntityIds, String dataModeType) {
        // Finds the entity-select row whose id string equals dataModeType, then the relation whose
        // entity number equals taskEntityIds exactly (unlike the substring check in
        // getFirstResourceId). It returns that relation's upper-level entity number, or null if
        // nothing matches.
        DynamicObjectCollection col = mGanttSourceObj.getDynamicObjectCollection("entityselect");
        for (DynamicObject dynamicObject : col) {
            String viewStr = Long.toString(dynamicObject.getLong("id"));
            if (StringUtils.equals(dataModeType, viewStr)) {
                DynamicObjectCollection relationColl = dynamicObject.getDynamicObjectCollection("entityrelation");
                for (DynamicObject relation : relationColl) {
                    String relationNumber = relation.getString("rentity.number");
                    if (StringUtils.equals(relationNumber, taskEntityIds)) {
                        return relation.getString("ruplevelentity.number");
                    }
                }
            }
        }
        return null;
    }


    public static void openGanttDealDefaultScheme(ListShowParameter listShowParameter) {
        FilterScheme defaultScheme = null;
        SchemeQuery schemeQuery = new SchemeQuery();
        String billFormId = listShowParameter.getBillFormId();
        // Loads the current user's filter schemes for the list's bill form and takes the first one
        // flagged as default.
        List<FilterScheme> scheme = schemeQuery.getScheme(billFormId, Long.toString(RequestContext.get().getCurrUserId()));
        if (!CollectionUtils.isEmpty(scheme)) {
            defaultScheme = scheme.stream().filter(x -> x.isDefault()).findFirst().orElse(null);
        }
        if (defaultScheme != null) {
            FilterModel filterModel = new FilterModel();
            filterModel.setFormId(billFormId);
            StringBuilder errorMsg = new StringBuilder();
            // Calls updateScheme with false; the warning text describes a failure here as failing
            // to cancel the default scheme. A failure is only logged.
            boolean sucess = filterModel.updateScheme(defaultScheme.getId(), false, errorMsg);
            if (!sucess) {
                logger.warn(String.format(ResManager.loadKDString("取消默认方案%1$s失败：%2$s。", "GanttCommandUtils_12", "bd-mpdm-gantt", new Object[0]),
                    defaultScheme.getId(), errorMsg.toString()));
            }
            // The scheme id is passed to the list as custom parameter "defaultScheme" whether or
            // not the update succeeded. Without a default scheme the parameter is left unset.
            listShowParameter.setCustomParam("defaultScheme", defaultScheme.getId());
        }
    }
}
