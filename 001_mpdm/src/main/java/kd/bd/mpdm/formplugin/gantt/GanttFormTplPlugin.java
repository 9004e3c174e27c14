/*
 * Drives a list form that shows one or more gantt chart controls instead of list rows. preOpenForm
 * checks the license. afterCreateNewData registers event keys to command classes in a shared
 * singleton, resolves the audited gantt data source for the bill form, and caches the source, the
 * enabled view schemes, per-field filters and task-entity metadata under the page id.
 * filterContainerInit builds the filter panel from that cache; setFilter turns the chosen filters
 * into one build context per data model, pushes each packaged model to its control and gives the
 * list itself an always-false filter. Button clicks, toolbar items, two switch fields and control
 * events all reach executeCommand, which creates the registered command, runs it and saves its
 * log. The filter events depend on afterCreateNewData having cached the data source first.
 */
package kd.bd.mpdm.formplugin.gantt;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.enums.GanttVersionFilterEnum;
import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandClosedCallBack;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandConfirmCallBack;
import kd.bd.mpdm.common.gantt.ganttmodel.DecimalPropModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildAfterModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildPreModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttFilterArg;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttFilterParamModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttQFilter;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttModelBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelStandardBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.builder.GanttModelBuilder;
import kd.bd.mpdm.common.gantt.trace.TraceSpanType;
import kd.bd.mpdm.common.gantt.trace.TracerWrapper;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttDealDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttLogUtils;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bd.mpdm.common.utils.MMCCommonThreadPoolUtil;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.CompareTypeConfig;
import kd.bos.entity.CompareTypeField;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterModel;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;

import org.apache.commons.lang3.time.DateFormatUtils;

public class GanttFormTplPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(GanttFormTplPlugin.class);

    /**
     * List form id of the multi-gantt template. fillFilterColumn compares it with the form
     * config's list form id to decide whether the data model filter column allows several
     * selections. setFilter checks the same literal against the view's entity id before it empties
     * controls of unbuilt data models.
     */
    private static final String GANTT_MULTI_TEMPLATE = "mpdm_gantt_list_multi";

    /**
     * 打开甘特图前校验License.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The license is checked per app and business object for the current user. The app info is
        // looked up by its number first because the check takes the app id.
        super.preOpenForm(e);
        AppInfo info = AppMetadataCache.getAppInfo("pmpd");
        LicenseCheckResult checkResult = LicenseServiceHelper.checkByAppAndBizObj(info.getId(), "mpdm_gantt_list", UserServiceHelper.getCurrentUserId());
        logger.info("许可校验结果：" + checkResult.getMsg());
        // Without a license the open is cancelled, and the message and replacement show parameter
        // returned by the check are handed back to the platform in place of the gantt form.
        if (!checkResult.getHasLicense()) {
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }

    /**
     * An empty override with no super call, so nothing the base list plugin would do in this event
     * runs for this form.
     */
    @Override
    public void beforeBindData(EventObject e) {

    }

    //按传入参数设置默认过滤方案
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The scheme id comes from the show parameter's custom param 'defaultScheme'. When it is
        // blank or absent, the filter panel keeps whatever scheme it already has.
        String defaultScheme = (String) this.getView().getFormShowParameter().getCustomParam("defaultScheme");
        if (StringUtils.isNotBlank(defaultScheme)) {
            // A fresh FilterModel bound to the bill form id, not the list form id, is asked to
            // make the scheme the default. updateScheme reports failure through its return value
            // and writes the reason into errorMsg.
            FilterModel filterModel = new FilterModel();
            String billFormId = ((ListView) this.getView()).getBillFormId();
            filterModel.setFormId(billFormId);
            StringBuilder errorMsg = new StringBuilder();
            boolean sucess = filterModel.updateScheme(defaultScheme, true, errorMsg);
            // Failure is only logged as a warning, so a bad scheme id never stops the form from
            // opening.
            if (!sucess) {
                logger.warn(String.format(ResManager.loadKDString("设置默认方案%1$s失败：%2$s。", "GanttFormTplPlugin_14", "bd-mpdm-gantt", new Object[0]), defaultScheme, errorMsg.toString()));
            }
        }
    }

    /**
     * Maps event and control keys to command class names in the shared GanttEventSingleton.
     * executeCommand, closedCallBack and confirmCallBack later resolve a key to a class name
     * through getEventCommand with the bill form id. The same keys are registered again each time
     * a page is created. Several keys share one class: the fourteen bar_scale keys all map to
     * ShowScopeCommand and the four bar_depend keys to TimeScaleCommand. The triggering key
     * reaches the command through the context's command name.
     */
    private void registerCommand() {
        GanttEventSingleton.getSingleInstance().registerEventCommand("loadContent", "kd.bd.mpdm.formplugin.gantt.command.GetNextDataCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("gtRestData", "kd.bd.mpdm.formplugin.gantt.command.GtRestDataCommond");
        GanttEventSingleton.getSingleInstance().registerEventCommand("selectNodeGtTreeList", "kd.bd.mpdm.formplugin.gantt.command.SelectNodeGtTreeListCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("expandNodeGtTreeList", "kd.bd.mpdm.formplugin.gantt.command.ExpandNodeGtTreeListCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("tblrefresh", "kd.bd.mpdm.formplugin.gantt.command.RefreshTaskCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("printpreview", "kd.bd.mpdm.formplugin.gantt.command.PrintPreCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("sendPrintInfo", "kd.bd.mpdm.formplugin.gantt.command.SendPrintInfokCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("printset", "kd.bd.mpdm.formplugin.gantt.command.PrintSetCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("print", "kd.bd.mpdm.formplugin.gantt.command.PrintTaskCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("printview", "kd.bd.mpdm.formplugin.gantt.command.PrintViewCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("tbllog", "kd.bd.mpdm.formplugin.gantt.command.GanttEventLogCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("tblversiontype", "kd.bd.mpdm.formplugin.gantt.command.GanttVersionTypeCommand");

        GanttEventSingleton.getSingleInstance().registerEventCommand("cellClickGtTreeList", "kd.bd.mpdm.formplugin.gantt.command.CellClickGtTreeListCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("barClickGtList", "kd.bd.mpdm.formplugin.gantt.command.BarClickGtListCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("dragTask", "kd.bd.mpdm.formplugin.gantt.command.DragTaskCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("adjustTask", "kd.bd.mpdm.formplugin.gantt.command.AdjustTaskCommand");
        // These bar_depend keys, and the bar_scale keys below, are the items whose enabled state
        // updatePageData toggles to mark the current time unit and zoom level.
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_dependmonth", "kd.bd.mpdm.formplugin.gantt.command.TimeScaleCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_dependweek", "kd.bd.mpdm.formplugin.gantt.command.TimeScaleCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_dependday", "kd.bd.mpdm.formplugin.gantt.command.TimeScaleCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_dependhour", "kd.bd.mpdm.formplugin.gantt.command.TimeScaleCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale500", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale400", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale300", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale200", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale150", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale120", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale100", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale90", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale80", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale70", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale60", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale50", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale40", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_scale30", "kd.bd.mpdm.formplugin.gantt.command.ShowScopeCommand");
        // The two- and three-row timeline keys share TimeLineRowCommand. updatePageData sets the
        // row counts to 3 or 2 in rank and week-code modes.
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_timelinerow2", "kd.bd.mpdm.formplugin.gantt.command.TimeLineRowCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("bar_timelinerow3", "kd.bd.mpdm.formplugin.gantt.command.TimeLineRowCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("lineisshow", "kd.bd.mpdm.formplugin.gantt.command.ShowLineRelationCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("verticalshow", "kd.bd.mpdm.formplugin.gantt.command.TimeLineShowWayCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("barshow", "kd.bd.mpdm.formplugin.gantt.command.BarShowCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("emptybarshow", "kd.bd.mpdm.formplugin.gantt.command.EmptyBarShowCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("showset", "kd.bd.mpdm.formplugin.gantt.command.ShowSetCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("changeInitTableWidth", "kd.bd.mpdm.formplugin.gantt.command.ChangeInitTableWidthCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("changeTreeWidth", "kd.bd.mpdm.formplugin.gantt.command.ChangeTreeWidthCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("changeColumnsWidth", "kd.bd.mpdm.formplugin.gantt.command.ChangeColumnsWidthCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("selectTask", "kd.bd.mpdm.formplugin.gantt.command.BarSelectCommand");
        //汇总展示
        GanttEventSingleton.getSingleInstance().registerEventCommand("summaryshow", "kd.bd.mpdm.formplugin.gantt.command.SummaryShowCommand");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each button is looked up by key and wired only when the control exists, so templates
        // that omit a button still load. A click on any of them arrives in click() with the button
        // key as command name.
        Button tblDel = this.getView().getControl("tbldel");
        Button tblRefresh = this.getView().getControl("tblrefresh");
        Button print = this.getView().getControl("print");
        Button printPreView = this.getView().getControl("printpreview");
        Button printview = this.getView().getControl("printview");
        Button printSet = this.getView().getControl("printset");
        Button tblLog = this.getView().getControl("tbllog");
        Button showSet = this.getView().getControl("showset");
        Button tblVersionType = this.getView().getControl("tblversiontype");

        if (tblDel != null) {
            tblDel.addClickListener(this);
        }
        if (print != null) {
            print.addClickListener(this);
        }
        if (printPreView != null) {
            printPreView.addClickListener(this);
        }
        if (printSet != null) {
            printSet.addClickListener(this);
        }
        if (tblRefresh != null) {
            tblRefresh.addClickListener(this);
        }
        if (tblLog != null) {
            tblLog.addClickListener(this);
        }
        if (showSet != null) {
            showSet.addClickListener(this);
        }
        if (tblVersionType != null) {
            tblVersionType.addClickListener(this);
        }

        if (printview != null) {
            printview.addClickListener(this);
        }
        // Items of toolbar 'toolbarap1' are wired separately. Their clicks arrive in itemClick,
        // which dispatches by item key in the same way.
        this.addItemClickListeners("toolbarap1");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // registerCommand runs before anything else, so every later dispatch on this page finds
        // its class names. updatePageData then sets the zoom, time-unit and display controls
        // before any filter runs.
        super.afterCreateNewData(e);
        registerCommand();
        updatePageData();
        //获取完整的数据源
        String billMetaKey = ((ListView) this.getView()).getBillFormId();
        // The gantt mapping is chosen by the bill form id shown in this list and must be audited
        // (status 'C') and enabled. Its data source reference is then required by the checks that
        // follow, and each failure raises its own business exception.
        QFilter filter = new QFilter("modelentity.number", QCP.equals, billMetaKey)
                .and("status", QCP.equals, "C")
                .and("enable", QCP.equals, "1");
        DynamicObject geMapping = BusinessDataServiceHelper.loadSingle("msplan_gemapping", "datasource", new QFilter[]{filter});
        if (geMapping == null) {
            throw new KDBizException(ResManager.loadKDString("无法找到可用的审核实体对照数据源。", "GanttFormTplPlugin_0", "bd-mpdm-gantt", new Object[0]));
        }
        DynamicObject dataSource = geMapping.getDynamicObject("datasource");
        if (dataSource == null) {
            throw new KDBizException(ResManager.loadKDString("未配置“甘特图数据源”。", "GanttFormTplPlugin_1", "bd-mpdm-gantt", new Object[0]));
        }
        //重新查询已审核启用的数据源
        QFilter dataSourceFilter = new QFilter("id", QCP.equals, geMapping.getLong("datasource.id"))
                .and("status", QCP.equals, "C")
                .and("enable", QCP.equals, "1");
        // Loading by id plus status and enable flags means a data source that exists but is not
        // audited or enabled is treated the same as a missing one.
        dataSource = BusinessDataServiceHelper.loadSingleFromCache("msplan_gantt_source", new QFilter[]{dataSourceFilter});
        if (dataSource == null) {
            throw new KDBizException(ResManager.loadKDString("实体对照数据源中，“甘特图数据源”不存在或审核未通过。", "GanttFormTplPlugin_2", "bd-mpdm-gantt", new Object[0]));
        }
        //过滤启用的
        MulBasedataDynamicObjectCollection schemeColls = (MulBasedataDynamicObjectCollection) dataSource.getDynamicObjectCollection("viewscheme");
        // The view scheme field is multi-valued base data, so each row holds the referenced scheme
        // under fbasedataid. Only those ids are queried, and only the audited, enabled ones are
        // kept.
        List<Long> ids = schemeColls.stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toList());
        QFilter viewFilter = new QFilter("id", QCP.in, ids).and("status", QCP.equals, "C").and("enable", QCP.equals, "1");
        // Ordering by createtime descending makes index 0 the newest enabled scheme. setFilter
        // falls back to that entry when no valid scheme is chosen.
        DynamicObjectCollection enableColls = QueryServiceHelper.query("msplan_viewscheme", "id,name",
                new QFilter[]{viewFilter}, "createtime desc");
        if (CollectionUtils.isEmpty(enableColls)) {
            throw new KDBizException(ResManager.loadKDString("样式方案无已审核可用状态的数据源。", "GanttFormTplPlugin_3", "bd-mpdm-gantt", new Object[0]));
        }
        // These page-scoped cache entries hold the full data source row and the enabled scheme
        // list. filterContainerInit, setFilter and the commands read them later.
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "datasource", dataSource);
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "allViewScheme", enableColls);
        // Filters per filterable field are cached now, so F7 selection and column filtering can
        // apply them before the first query.
        cacheFilterColumnFilters(dataSource, enableColls);
        //从实体数据源中获取核心数据实体.即数据模块中的任务实体
        String taskEntityNumber = GanttUtils.getTaskEntityNumber(dataSource);
        // The task entity's runtime form metadata supplies the layout, used for decimal display
        // flags, and the entity id whose type provides entry names, combo items and decimal
        // scales.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(taskEntityNumber, MetaCategory.Form), MetaCategory.Form);
        String formEntityId = formMeta.getEntityId();
        MainEntityType srcbillMainType = EntityMetadataCache.getDataEntityTypeById(formEntityId);
        List<String> entryTagList = getEntryTagList(srcbillMainType);
        // 下拉字段选项与数值字段精度
        Map<String, List<ValueMapItem>> comboItemsMap = getComboItemsMap(srcbillMainType);
        Map<String, DecimalPropModel> decimalPropMap = getDecimalPropMap(formMeta, srcbillMainType);
        // Entry names, combo options and decimal settings are cached once here and copied into
        // every build context in setFilter, so metadata is not read again on each query.
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "entryTagList", entryTagList);
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "comboItemsMap", comboItemsMap);
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "decimalPropMap", decimalPropMap);
        //存储实例类型
        DynamicObjectCollection dynamicObjectCollection = dataSource.getDynamicObjectCollection("entityselect");
        // Assigns each data model (entity select row id) a control key and panel key by position:
        // index 0 gets 'ganttctl' and 'flexpanelap3', index 2 gets 'ganttctl2' and
        // 'flexpanelap32'. customEvent accepts only ganttctl to ganttctl3, which are the keys for
        // indexes 0 to 3.
        Map<String, String> modelTypeToCtrlMap = new HashMap<>(dynamicObjectCollection.size());
        Map<String, String> modelTypeToFlexMap = new HashMap<>(dynamicObjectCollection.size());
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(i);
            long ganttEntityId = dynamicObject.getLong("id");
            String dataModel = Long.toString(ganttEntityId);
            String flexTag = "flexpanelap3";
            String ctrlTag = "ganttctl";
            if (i != 0) {
                flexTag = flexTag + i;
                ctrlTag = ctrlTag + i;
            }
            modelTypeToCtrlMap.put(dataModel, ctrlTag);
            modelTypeToFlexMap.put(dataModel, flexTag);
        }
        // All four panels start hidden. setFilter shows only the panels of the data models it
        // builds.
        this.getView().setVisible(false, new String[]{"flexpanelap3", "flexpanelap31", "flexpanelap32", "flexpanelap33"});
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "modelTypeToCtrlMap", modelTypeToCtrlMap);
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "modelTypeToFlexMap", modelTypeToFlexMap);
    }

    /**
     * Caches, for each filterable field, the QFilters that limit what that field's filter can
     * offer, under the key '<field>.name'. filterContainerBeforeF7Select and filterColumnSetFilter
     * read these keys back. It also caches the allowed ids for the data model and view scheme
     * columns.
     */
    private void cacheFilterColumnFilters(DynamicObject dataSource, DynamicObjectCollection enableColls) {
        DynamicObjectCollection filterColls = dataSource.getDynamicObjectCollection("entityfilter");
        List<GanttFilterParamModel> filterParamModelList = GanttUtils.getGanttFilterParamModels(this.getView());
        String metaFlag = ((ListView) this.getView()).getListModel().getEntityId();
        for (DynamicObject obj : filterColls) {
            String fieldName = obj.getString("entitycondalign");
            // Strips the list entity id and the one character after it from the aligned field
            // path, so '<listEntityId>.project' becomes 'project' and the cache key becomes
            // 'project.name'.
            fieldName = fieldName.replaceAll(metaFlag + ".", "");
            DynamicObject entityObj = obj.getDynamicObject("entitycond");
            String entitycondset = obj.getString("entitycondfilter_tag");
            FilterCondition filterCondition = new FilterCondition();
            // The stored condition JSON is optional. Without it, an empty FilterCondition is
            // passed to the builder.
            if (!StringUtils.isBlank(entitycondset)) {
                filterCondition = (FilterCondition) SerializationUtils.fromJsonString(entitycondset, FilterCondition.class);
            }
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityObj.getString("number"));
            // The builder turns the condition into QFilters against the referenced entity's type,
            // which is identified by the number of the 'entitycond' row.
            FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
            fb.buildFilter(false);
            List<QFilter> filters = fb.getQFilters();
            // 传入版本id时，版本实体只按该id过滤
            if (entityObj.getString("number").equals("mpdm_gantt_version")) {
                String versionId = (String) this.getView().getFormShowParameter().getCustomParam("versionId");
                if (StringUtils.isNotBlank(versionId)) {
                    filters = new ArrayList<>(Collections.singletonList(new QFilter("id", QCP.equals, Long.parseLong(versionId))));
                }
            }

            String filterFieldName = fieldName;
            // Only the first parameter model whose field name equals this field contributes, and
            // only its non-null QFilter is appended to the built ones.
            if (!CollectionUtils.isEmpty(filterParamModelList)) {
                List<GanttFilterParamModel> collect = filterParamModelList.stream().filter(x -> x.getFieldName().equals(filterFieldName)).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(collect)) {
                    QFilter qFilter = collect.get(0).getqFilter();
                    if (qFilter != null) {
                        filters.add(qFilter);
                    }

                }
            }

            GanttCacheUtils.cacheBigObject(this.getView().getPageId(), (String) fieldName.concat(".name"), filters);
        }

        // The data model column is limited to this data source's entity select row ids, matched on
        // 'entryid'.
        DynamicObjectCollection colls = dataSource.getDynamicObjectCollection("entityselect");
        List<Object> idList = new ArrayList<>(colls.size());
        for (DynamicObject col : colls) {
            idList.add(col.get("id"));
        }
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "ganttentity.name",
                Collections.singletonList(new QFilter("entryid", QCP.in, idList)));

        //添加方案过滤条件
        List<Long> schemeIdList = new ArrayList<>();
        for (DynamicObject viewScheme : enableColls) {
            schemeIdList.add(viewScheme.getLong("id"));
        }
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "viewscheme.name",
                Collections.singletonList(new QFilter("id", QCP.in, schemeIdList)));

    }

    /**
     * Picks the page show settings in this order: the user's personal config, then the cached
     * 'defaultPageShowSet', then a new default model. It then syncs the zoom and time-unit buttons
     * and the display fields with the result and caches it as 'pageShowSet' for setPreModel.
     */
    private void updatePageData() {

        //是否有个人设置
        GanttPageShowModel ganttPageShowModel = GanttUserConfigUtils.getConfig((ListView) this.getView());
        if (Objects.isNull(ganttPageShowModel)) {
            ganttPageShowModel = (GanttPageShowModel) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "defaultPageShowSet");
            //没有全局配置或个人配置，初始化
            if (Objects.isNull(ganttPageShowModel)) {
                ganttPageShowModel = new GanttPageShowModel();
            } else if (ganttPageShowModel.getIsRankMode() || ganttPageShowModel.getIsWeekCodeMode()) {
                ganttPageShowModel.setTimelineShowRows(3);
                ganttPageShowModel.setTimelineRows(3);
                if (!ganttPageShowModel.getCellUnitType().equals("day")) {
                    ganttPageShowModel.setTimelineShowRows(2);
                }
            }
        }

        BigDecimal cellScale = ganttPageShowModel.getCellScale();
        //控制缩放级别按钮可用状态
        BigDecimal scale = cellScale.multiply(new BigDecimal("100")).stripTrailingZeros();
        String scaleStr = "bar_scale".concat(scale.toPlainString());
        // Every zoom button is enabled first and then only the current one is disabled, so the
        // active level is the only one that cannot be clicked.
        this.getView().setEnable(Boolean.TRUE, new String[]{"bar_scale500", "bar_scale400", "bar_scale300", "bar_scale200", "bar_scale150", "bar_scale120", "bar_scale100", "bar_scale90", "bar_scale80", "bar_scale70", "bar_scale60", "bar_scale50", "bar_scale40", "bar_scale30"});
        this.getView().setEnable(Boolean.FALSE, new String[]{scaleStr});
        GanttCommandUtils.updataShowScale(this.getView(), scale.intValue());

        //控制日期最新展示单位
        String cellUnitType = ganttPageShowModel.getCellUnitType();
        // The time unit names the button, for example 'week' gives 'bar_dependweek'. The same
        // enable-all, disable-current pattern as for zoom follows.
        String cellUnitStr = "bar_depend".concat(cellUnitType);
        this.getView().setEnable(Boolean.TRUE, new String[]{"bar_dependmonth", "bar_dependweek", "bar_dependday", "bar_dependhour"});
        this.getView().setEnable(Boolean.FALSE, new String[]{cellUnitStr});
        GanttCommandUtils.updataTimeScale(this.getView(), cellUnitStr);

        //垂直显示模式
        Boolean isVerticalMode = ganttPageShowModel.getIsVerticalMode();
        // The vertical mode from the settings is mirrored into the 'verticalshow' field, whose
        // changes propertyChanged turns into a command.
        this.getModel().setValue("verticalshow", isVerticalMode);

        // Cached before the display fields are set. setPreModel reads 'pageShowSet' for scale and
        // unit on every build.
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "pageShowSet", ganttPageShowModel);
        this.getModel().setValue("showrisk", ganttPageShowModel.getShowRisk());
        this.getModel().setValue("showpercentvalue", ganttPageShowModel.getShowPercentValue());
        this.getModel().setValue("projecttimeshow", ganttPageShowModel.getProjectTimeShow());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Button sources with a key are dispatched. The key serves as both command name and
        // lookup key, and the plugin is passed so the command can call back into it.
        if (evt.getSource() instanceof Button) {
            Button button = (Button) evt.getSource();
            String buttonKey = button.getKey();
            if (buttonKey != null) {
                GanttCommandContext ctx = new GanttCommandContext();
                ctx.setCommandName(buttonKey);
                ctx.setView(this.getView());
                ctx.setPageCache(this.getPageCache());
                ctx.setPlugin(this);
                executeCommand(ctx, buttonKey);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        //垂直水平切换
        String name = e.getProperty().getName();
        // Only the vertical/horizontal and summary switches trigger commands, and a non-blank
        // 'nochange' entry in the page cache suppresses them. This context carries no plugin
        // reference, unlike the ones built in click and itemClick.
        if (("verticalshow".equals(name) || "summaryshow".equals(name)) && !StringUtils.isNotBlank(this.getPageCache().get("nochange"))) {
            GanttCommandContext ctx = new GanttCommandContext();
            ctx.setCommandName(name);
            ctx.setView(this.getView());
            ctx.setPageCache(this.getPageCache());
            executeCommand(ctx, name);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar item clicks are dispatched like button clicks, with the item key as command
        // name. There is no super call here.
        if (evt.getSource() instanceof Toolbar) {
            String itemKey = evt.getItemKey();
            GanttCommandContext ctx = new GanttCommandContext();
            ctx.setCommandName(itemKey);
            ctx.setView(this.getView());
            ctx.setPageCache(this.getPageCache());
            ctx.setPlugin(this);
            executeCommand(ctx, itemKey);
        }
    }

    /**
     * 处理各种甘特图的即时交互事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // The control key, event name and raw JSON arguments come from the client control. The
        // filter argument keeps the raw JSON for the command, and reResult starts empty for the
        // command to fill.
        String ctlkey = e.getKey();
        String eArgs = e.getEventArgs();
        String eName = e.getEventName();
        GanttFilterArg filterArg = new GanttFilterArg(ctlkey, eName);
        filterArg.setFilterDataJson(eArgs);
        Map<String, Object> reResult = new HashMap<>();

        logger.info("kd.bd.mpdm.formplugin.gantt.GanttFormTplPlugin.customEvent ctlkey:" + ctlkey + ";eName:" + eName);
        // Events from any control other than the four gantt controls are logged and then ignored.
        if (!Arrays.asList("ganttctl", "ganttctl1", "ganttctl2", "ganttctl3").contains(ctlkey)) {
            return;
        }

        GanttCommandContext ctx = new GanttCommandContext();
        ctx.setCommandName(eName);

        // The event name both selects the command and becomes its name in the context.
        // Unregistered names end in executeCommand's log-only branch.
        ctx.seteArgs(eArgs);
        ctx.setReResult(reResult);
        ctx.setFilterArg(filterArg);
        ctx.setView(this.getView());
        ctx.setPageCache(this.getPageCache());
        ctx.setPlugin(this);
        executeCommand(ctx, eName);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The closed child form's action id is looked up as a command key under the bill form id.
        // The class instance is a registered singleton, unlike the fresh instance created per call
        // in executeCommand. Only classes implementing IGanttCommandClosedCallBack receive the
        // event, with the current view set on it.
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        String className = GanttEventSingleton.getSingleInstance().getEventCommand(event.getActionId(), billFormId);
        if (className != null && !"".equals(className)) {
            Object classInstance = TypesContainer.getOrRegisterSingletonInstance(className);
            if (classInstance instanceof IGanttCommandClosedCallBack) {
                event.setView(getView());
                IGanttCommandClosedCallBack command = (IGanttCommandClosedCallBack) classInstance;
                command.closedCallBack(event);
            }
        }
    }

    private void executeCommand(GanttCommandContext ctx, String eName) {
        // Resolves the command key to a class name for this bill form, runs a fresh instance and
        // records the outcome in a gantt log when the command provides one.
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        String className = GanttEventSingleton.getSingleInstance().getEventCommand(eName, billFormId);
        logger.info("kd.bd.mpdm.formplugin.gantt.GanttFormTplPlugin.executeCommand eName:" + eName + ";billFormId:" + billFormId + ";className:" + className);

        //未注册命令时只记录日志
        if (StringUtils.isBlank(className)) {
            // Arguments are logged only when present, and never for 'changeGtViewMode'.
            if (StringUtils.isNotBlank(ctx.geteArgs()) && !StringUtils.equals("changeGtViewMode", eName)) {
                logger.info("未找到实现类，eName:".concat(eName).concat(", eArgs:".concat(ctx.geteArgs())));
            }
            return;
        }
        // A new instance per call keeps one invocation's error message and log model apart from
        // the next. Classes that are not AbstractGanttCommand are created and dropped without
        // running.
        Object classInstance = TypesContainer.createInstance(className);


        if (classInstance instanceof AbstractGanttCommand) {
            AbstractGanttCommand command = (AbstractGanttCommand) classInstance;

            String number = command.getCommondNumber();
            String name = command.getCommondName();
            String executeResult;
            // An error message the command sets without throwing is treated like an exception:
            // both end up in executeResult.
            try {
                command.execute(ctx);
                executeResult = command.getErrorMsg();
            } catch (Exception ex) {
                logger.error("(" + number + ")甘特图命令执行", ex);
                this.getView().showTipNotification(ex.getMessage());
                executeResult = ex.getMessage();
            }
            // Logging happens only when the command created a log model. A blank result leaves the
            // model's own result value, while any text sets result '0' and is stored as the fail
            // cause. Number and name come from the command only when the command left them blank.
            GanttLogModel traceLog = command.getGanttLogModel();
            if (Objects.nonNull(traceLog)) {
                traceLog.setFailCause(executeResult);
                if (StringUtils.isNotBlank(executeResult)) {
                    traceLog.setResult("0");
                }
                if (StringUtils.isBlank(traceLog.getNumber())) {
                    traceLog.setNumber(number);
                }
                if (StringUtils.isBlank(traceLog.getName())) {
                    traceLog.setName(name);
                }
                traceLog.setBillFormId(billFormId);
                GanttLogUtils.saveLog(traceLog);
            }
        }
    }

    //初始化过滤条件列
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // Reads the data source cached by afterCreateNewData. This event relies on that entry
        // being present.
        DynamicObject datasource = (DynamicObject) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "datasource");
        String metaKey = ((ListView) this.getView()).getListModel().getEntityId();
        fillFilterColumn(metaKey, datasource, args);
        // After the columns are built, default values from the gantt filter parameters are applied
        // to matching common columns. Names are compared without '.id' or '.name', so
        // 'project.name' matches a parameter for 'project'. A parameter with no defaults leaves
        // the column's own defaults in place.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<GanttFilterParamModel> filterParamModelList = GanttUtils.getGanttFilterParamModels(this.getView());
        if (!CollectionUtils.isEmpty(filterParamModelList)) {
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName().replace(".id", "").replace(".name", "");
                List<GanttFilterParamModel> collect = filterParamModelList.stream().filter(x -> x.getFieldName().equals(fieldName)).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(collect)) {
                    GanttFilterParamModel ganttFilterParamModel = collect.get(0);
                    List<String> defaultValues = ganttFilterParamModel.getDefaultValues();
                    if (CollectionUtils.isEmpty(defaultValues)) {
                        continue;
                    }
                    commonFilterColumn.setDefaultValues(ganttFilterParamModel.getDefaultValues().toArray());
                }
            }
        }
    }

    private void fillFilterColumn(String metaKey, DynamicObject datasource, FilterContainerInitArgs args) {

        // Scheme columns are cleared first so that addSchemeFilter below rebuilds them from the
        // final common columns.
        args.getSchemeFilterColumns().clear();
        //过滤默认字段
        String needFilterFieldStr = GanttCacheUtils.getCache(this.getPageCache(), "needFilterFields");
        // When the page cache lists 'needFilterFields', every common column whose field name is
        // not in that list is dropped.
        if (StringUtils.isNotBlank(needFilterFieldStr)) {
            List<String> needFilterFields = (List<String>) SerializationUtils.fromJsonString(needFilterFieldStr, List.class);
            args.getCommonFilterColumns().removeIf(x -> !needFilterFields.contains(x.getFieldName()));
        }

        //查询推荐版本查询后单据体的默认数据
        String versionId = (String) this.getView().getFormShowParameter().getCustomParam("versionId");
        // 获取当前视图集合
        DynamicObjectCollection entitySelectColl = datasource.getDynamicObjectCollection("entityselect");
        // getCurrentViewList fills this list with the data models to show and returns the version
        // row used by updateDefaultValue below. That row is null without a versionId or when the
        // version is not found.
        List<DynamicObject> currentViewList = new ArrayList<>();
        //设置默认数据和版本
        DynamicObject versionDyn = getCurrentViewList(versionId, entitySelectColl, currentViewList);
        List<Object> currentViewNumberList = currentViewList.stream().map(x -> x.get("id").toString()).collect(Collectors.toList());
        // 树形单据的版本过滤条件
        String taskEntityNumber = GanttUtils.getTaskEntityNumber(datasource);
        // The version field is the one configured for the task entity in the current views, or
        // null when none is configured.
        String versionField = getVersionField(currentViewList, taskEntityNumber);

        String pageId = this.getView().getPageId();
        //样式方案添加
        DynamicObjectCollection enableColls = (DynamicObjectCollection) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "allViewScheme");
        // The view scheme column is built from the enabled schemes cached in afterCreateNewData. A
        // null result adds nothing.
        FilterColumn viewSchemeColumn = GanttUtils.defaultViewSchemeFilterColumn(metaKey, enableColls, pageId);
        if (viewSchemeColumn != null) {
            args.addFilterColumn(viewSchemeColumn);
        }
        //数据模型
        FilterColumn entityColumn = GanttUtils.defaultDataModelFilterColumn(metaKey, datasource, pageId, currentViewNumberList);
        if (entityColumn != null) {
            // The data model column allows several selections only on the multi-gantt list form.
            // setFilter accepts both a single value and a list from it.
            String listFormId = ((ListView) this.getView()).getFormShowParameter().getFormConfig().getListFormId();
            ((CommonFilterColumn) entityColumn).setMulti(StringUtils.equals(listFormId, GANTT_MULTI_TEMPLATE));
            args.addFilterColumn(entityColumn);
        }

        //标准过滤条件添加
        DynamicObjectCollection filtercolls = datasource.getDynamicObjectCollection("entityfilter");
        // Standard columns come from the data source's filter rows. They receive the version id
        // and version field so version-bound columns can get defaults, and those defaults are set
        // again after each column is added.
        List<FilterColumn> columnList = GanttUtils.standardViewSchemeFilterColumn(metaKey, filtercolls, versionId, versionField, pageId);
        // 添加组版本默认过滤条件
        for (FilterColumn column : columnList) {
            args.addFilterColumn(column);
            CommonFilterColumn filterColumn = (CommonFilterColumn) column;
            filterColumn.setDefaultValues(column.getDefaultValues());
        }
        //标准时间过滤条件
        CommonDateFilterColumn timefilterColumn = GanttUtils.defaultStandardTimeFilterColumn(datasource);
        //增加两年时间过滤
        if (Objects.nonNull(timefilterColumn)) {
            // The time field name is cached so changeTimeFilterValue can find its bounds during
            // setFilter.
            GanttCacheUtils.cache(this.getPageCache(), "timeFilterField", timefilterColumn.getFieldName());
            // Unless the task entity supports only custom time, the two-year compare type is added
            // to the date property before the column is added.
            if (!GanttUtils.isOnlyCustomerTime(taskEntityNumber)) {
                addCustomCompare(timefilterColumn);
            }
            args.addFilterColumn(timefilterColumn);
            if (!GanttUtils.isOnlyCustomerTime(taskEntityNumber)) {
                // The first combo item is relabelled with the two-year caption and moved to the
                // end. For the two resource plan forms, the default value is the id of the compare
                // type added in addCustomCompare, so these forms open with that range preselected.
                List<ComboItem> comboItems = timefilterColumn.getComboItems();
                ComboItem remove = comboItems.remove(0);
                remove.setCaption(new LocaleString(ResManager.loadKDString("未来两年", "GanttFormTplPlugin_4", "bd-mpdm-gantt", new Object[0])));
                comboItems.add(remove);
                //资源计划相关单据默认时间过滤项为未来两年
                String billFormId = ((ListView) this.getView()).getBillFormId();
                if (StringUtils.equals(billFormId, "pmpd_resourceplan_bench") || StringUtils.equals(billFormId, "pmpd_resourceplan_pre")) {
                    timefilterColumn.setDefaultValue("1434825437409744896");
                }
            } else {
                // When only custom time is allowed, all preset items are removed from the date
                // column.
                List<ComboItem> comboItems = timefilterColumn.getComboItems();
                comboItems.clear();
            }
        }

        //按版本设置过滤默认值
        if (StringUtils.isNotBlank(versionId)) {
            // Version defaults are applied before scheme columns are built and before
            // cacheFilterInfo, which reads the must-input flags that columSetDefaultValue sets.
            updateDefaultValue(args, versionDyn, versionField);
        }
        //转换方案过滤，采用对比函数过滤
        addSchemeFilter(args);
        //仅自定义时间时不调整比较函数顺序
        if (!GanttUtils.isOnlyCustomerTime(taskEntityNumber)) {
            // Reorders the compare types of datetime scheme columns in the same way as the combo
            // items above.
            updateSchemeCompareSort(args);
        }

        // Runs last so the cached field map and must-input map reflect the finished columns.
        cacheFilterInfo(args, pageId);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Adds the QFilters cached under this column's exact field name, written either by
        // cacheFilterColumnFilters as '<field>.name' or by the version default handling. A field
        // with no cache entry gets none.
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = (List<QFilter>) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), fieldName);
        if (!CollectionUtils.isEmpty(filters)) {
            for (QFilter filter : filters) {
                args.addCustomQFilter(filter);
            }
        }
    }

    /**
     * 获取当前树形实体的版本控制字段
     */
    private String getVersionField(List<DynamicObject> currentViewList, String taskEntityNumber) {
        // Returns the version field of the first condition, across the current views in order,
        // whose condition entity is the task entity and whose version field is set; otherwise
        // null. For views [A, B] where only B's task condition has a version field, B's field is
        // returned.
        for (DynamicObject currentViewObject : currentViewList) {
            DynamicObjectCollection entityConditionColl = currentViewObject.getDynamicObjectCollection("entitycondition");
            for (DynamicObject entityCondition : entityConditionColl) {
                String centityNumber = entityCondition.getString("centity.number");
                String versionFiled = entityCondition.getString("versionfiled");
                if (StringUtils.isNotBlank(centityNumber) && StringUtils.isNotBlank(versionFiled)) {
                    if (StringUtils.equals(taskEntityNumber, centityNumber)) {
                        return versionFiled;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 获取当前查询视图集合
     *
     * @param versionId         版本id
     * @param entitySelectColl  视图集合
     * @param currentViewList   当前视图集合
     */
    private DynamicObject getCurrentViewList(String versionId, DynamicObjectCollection entitySelectColl, List<DynamicObject> currentViewList) {
        //设置默认数据
        DynamicObject versionDyn = null;
        //查询版本
        if (StringUtils.isNotBlank(versionId)) {
            // The version's stored filter JSON and its version type's filter value are read in one
            // query. A missing version leaves versionDyn null and falls through to the default
            // view choice.
            versionDyn = QueryServiceHelper.queryOne("mpdm_gantt_version", "filterstr_tag,versiontype.filtervalue filtervalue",
                    new QFilter("id", QCP.equals, Long.parseLong(versionId)).toArray());
            if (Objects.nonNull(versionDyn)) {
                // The filter JSON maps filter keys, possibly ending in '.id' or '.name', to
                // objects whose 'value' holds the saved selection. A null map skips version
                // handling.
                Map<String, JSONObject> gtFilterMap = JSONObject.parseObject(versionDyn.getString("filterstr_tag"), Map.class);
                if (Objects.nonNull(gtFilterMap)) {
                    for (Map.Entry<String, JSONObject> entry : gtFilterMap.entrySet()) {
                        String key = entry.getKey();
                        String filterKey = key;
                        filterKey = filterKey.replace(".name", "");
                        filterKey = filterKey.replace(".id", "");

                        // Only the data model key is used here, and the loop stops at the first
                        // key that strips to 'ganttentity'.
                        if ("ganttentity".equals(filterKey)) {
                            JSONObject ganttQFilterObj = entry.getValue();
                            if (Objects.nonNull(ganttQFilterObj)) {
                                String currentViewStr = ganttQFilterObj.getString("value");
                                List<Long> currentViewStrList = new ArrayList<>();
                                // The saved value may be a JSON array of ids or a single id.
                                // '[101,102]' parses to both ids, and text that does not parse as
                                // an array is read as one id in the catch.
                                try {
                                    currentViewStrList = JSONObject.parseArray(currentViewStr, Long.class);
                                } catch (Exception e) {
                                    currentViewStrList.add(Long.parseLong(currentViewStr));
                                }
                                List<Long> currentViewStrList1 = currentViewStrList;
                                // Only saved ids still present in the data source's entity
                                // selection become current views.
                                List<DynamicObject> defaultViewList = entitySelectColl.stream()
                                        .filter(x -> currentViewStrList1.contains(x.getLong("id"))).collect(Collectors.toList());
                                if (!CollectionUtils.isEmpty(defaultViewList)) {
                                    currentViewList.addAll(defaultViewList);
                                }
                            }
                            break;
                        }
                    }

                }
            }
        }

        //如果list.id 没有或不存，则从可用视图中过滤默认视图，赋值当前视图升序第一条
        if (CollectionUtils.isEmpty(currentViewList)) {
            // 过滤默认视图
            List<DynamicObject> defaultViewList = entitySelectColl.stream()
                    .filter(x -> x.getBoolean("defaultview")).collect(Collectors.toList());
            // Without a view taken from the version, all rows flagged 'defaultview' become
            // current. When none is flagged, the first entity selection row is used.
            if (!CollectionUtils.isEmpty(defaultViewList)) {
                currentViewList.addAll(defaultViewList);
            } else {
                currentViewList.add(entitySelectColl.get(0));
            }
        }
        return versionDyn;
    }

    private void updateSchemeCompareSort(FilterContainerInitArgs args) {
        // Only datetime scheme columns are changed. Their compare type list is a private field of
        // SchemeFilterColumn, so it is reached by reflection. The first compare type is renamed
        // with the two-year caption, moved to the end, and the same list is written back.
        for (FilterColumn filterColumn : args.getSchemeFilterColumns()) {
            if ("datetime".equals(filterColumn.getType())) {
                SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) filterColumn;
                try {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    Class clazz = loader.loadClass("kd.bos.filter.SchemeFilterColumn");
                    Field compareTypesField = clazz.getDeclaredField("compareTypes");
                    AccessibleObject[] colorAcce = new AccessibleObject[]{compareTypesField};
                    AccessibleObject.setAccessible(colorAcce, true);
                    List<CompareType> compareTypes = (List<CompareType>) compareTypesField.get(schemeFilterColumn);
                    CompareType remove = compareTypes.remove(0);
                    remove.setName(new LocaleString(ResManager.loadKDString("未来两年", "GanttFormTplPlugin_4", "bd-mpdm-gantt", new Object[0])));
                    compareTypes.add(remove);
                    compareTypesField.set(schemeFilterColumn, compareTypes);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    //添加2年过滤，对比类型，2年后的时间
    private void addCustomCompare(CommonDateFilterColumn timefilterColumn) {
        // Adds the two-year compare type, implemented by TwoYearFilter, to the date field's
        // property config, creating a config when the property has none. The id check over
        // existing fields stops repeated filter initialisation from adding it twice. The config is
        // set back on the property in both cases.
        FilterField filterField = timefilterColumn.getFilterField();
        DateTimeProp srcFieldProp = (DateTimeProp) filterField.getSrcFieldProp();
        CompareTypeConfig compareTypeConfig = srcFieldProp.getCompareTypeConfig();
        if (Objects.isNull(compareTypeConfig)) {
            compareTypeConfig = new CompareTypeConfig();
        }
        List<CompareTypeField> compareTypeFields = compareTypeConfig.getCompareTypeFields();
        CompareTypeField twoYear = new CompareTypeField();
        twoYear.setId("1434825437409744896");
        twoYear.setName(new LocaleString(ResManager.loadKDString("未来两年", "GanttFormTplPlugin_4", "bd-mpdm-gantt", new Object[0])));
        twoYear.setClassName("kd.bd.mpdm.formplugin.gantt.TwoYearFilter");
        boolean isExistField = false;
        for (CompareTypeField field : compareTypeFields) {
            if (field.getId().equals(twoYear.getId())) {
                isExistField = true;
            }
        }
        if (!isExistField) {
            compareTypeFields.add(twoYear);
        }
        srcFieldProp.setCompareTypeConfig(compareTypeConfig);
    }

    private void cacheFilterInfo(FilterContainerInitArgs args, String pageId) {
        //缓存参考实体关系
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        Map<String, String> fieldToEntityMap = new HashMap<>(schemeFilterColumns.size());
        if (!CollectionUtils.isEmpty(schemeFilterColumns)) {
            for (FilterColumn schemeFilterColumn : schemeFilterColumns) {
                String fieldName = schemeFilterColumn.getFieldName();
                String refEntityId = schemeFilterColumn.getFilterField().getRefEntityId();
                fieldToEntityMap.put(fieldName, refEntityId);
            }
        }
        GanttCacheUtils.cacheBigObject(pageId, "fieldToEntityMap", fieldToEntityMap);

        //缓存必录过滤字段
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Map<String, String> mustInputFieldMap = new HashMap<>(commonFilterColumns.size());
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            boolean mustInput = commonFilterColumn.isMustInput();
            if (mustInput) {
                String fieldName = commonFilterColumn.getFieldName();
                String fieldId = fieldName.replace(".name", "").replace(".id", "");
                mustInputFieldMap.put(fieldId, commonFilterColumn.getCaption().getLocaleValue());
            }
        }
        GanttCacheUtils.cacheBigObject(pageId, "mustInputFieldMap", mustInputFieldMap);
    }

    /**
     * 设置版本默认过滤值，同过滤字段主数据不展示其它值
     */
    private void updateDefaultValue(FilterContainerInitArgs args, DynamicObject versionDyn, String versionField) {
        // Without a version row, or with no saved filter JSON, no defaults are changed.
        if (Objects.isNull(versionDyn)) {
            return;
        }
        Map<String, JSONObject> gtFilterMap = JSONObject.parseObject(versionDyn.getString("filterstr_tag"), Map.class);
        if (Objects.isNull(gtFilterMap)) {
            return;
        }

        String filterValue = versionDyn.getString("filtervalue");
        //如果当前版本
        boolean isCurrentFilter = false;
        // In 'current version' mode the saved values also restrict the columns: other options are
        // removed and the columns become must-input.
        if (GanttVersionFilterEnum.CURRENT.getValue().equals(filterValue)) {
            isCurrentFilter = true;
        }

        String pageId = this.getView().getPageId();
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // View scheme and data model columns are skipped, because getCurrentViewList and the
            // column builders handle their selection.
            if ("viewscheme.name".equals(fieldName) || "ganttentity.name".equals(fieldName)) {
                continue;
            }
            fieldName = fieldName.replace(".name", "");
            fieldName = fieldName.replace(".id", "");
            boolean hasValue = false;
            // A column matches a saved key when both are equal after removing '.name' and '.id'.
            // Only the first matching key is applied.
            for (String key : gtFilterMap.keySet()) {
                String filterKey = key;
                filterKey = filterKey.replace(".name", "");
                filterKey = filterKey.replace(".id", "");
                if (fieldName.equals(filterKey)) {
                    hasValue = true;
                    columSetDefaultValue(gtFilterMap, commonFilterColumn, key, isCurrentFilter, pageId, fieldName);
                    break;
                }
            }

            //当前版本，并且无当前字段的值，从单据默认值中移除该字段
            if (!hasValue && isCurrentFilter) {
                // Columns for the version field and the data model are exempt. Every other
                // unmatched column loses all combo items and gets an 'id is null' filter cached
                // under its stripped name, so in current-version mode it offers no values.
                if (StringUtils.equals(versionField, fieldName) || fieldName.contains("ganttentity")) {
                    //不处理
                } else {
                    commonFilterColumn.getComboItems().clear();
                    QFilter qFilter = new QFilter("id", "is null", null);
                    GanttCacheUtils.cacheBigObject(pageId, fieldName, Collections.singletonList(qFilter));
                }
            }
        }
    }

    /**
     * 将常用过滤转换为方案过滤
     */
    private void addSchemeFilter(FilterContainerInitArgs args) {
        // Builds a scheme column for each common column with the same entity type, field, key,
        // caption and type, then narrows its compare types by id. Datetime columns keep only id
        // '1' when their entry entity supports only custom time, otherwise the eight listed ids.
        // Multi-select columns keep four ids and single-select columns keep two.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            SchemeFilterColumn schemeFilterColumn = new SchemeFilterColumn();
            schemeFilterColumn.setEntityType(commonFilterColumn.getEntityType());
            schemeFilterColumn.setFieldName(commonFilterColumn.getFieldName());
            schemeFilterColumn.setKey(commonFilterColumn.getKey());
            schemeFilterColumn.setCaption(commonFilterColumn.getCaption());
            schemeFilterColumn.setType(commonFilterColumn.getType());
            List<CompareType> compareTypes = schemeFilterColumn.getFilterField().getCompareTypes();
            if ("datetime".equals(commonFilterColumn.getType())) {
                if (GanttUtils.isOnlyCustomerTime(commonFilterColumn.getEntryEntity())) {
                    compareTypes.removeIf(x -> !StringUtils.equals("1", x.getId()));
                } else {
                    compareTypes.removeIf(x -> !Arrays.asList("13", "10", "63", "24", "66", "68", "69", "1").contains(x.getId()));
                }
            } else {
                if (commonFilterColumn.isMulti()) {
                    //多选等于包含、模糊
                    compareTypes.removeIf(x -> !Arrays.asList("67", "17", "110", "111").contains(x.getId()));
                } else {
                    compareTypes.removeIf(x -> !Arrays.asList("67", "110").contains(x.getId()));
                }
            }
            args.addFilterColumn(schemeFilterColumn);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Field names are compared without '.id' or '.name'. 'sectionresource' is mapped to its
        // entry path 'entry_repair.sectionresource' before the lookup.
        String fieldName = args.getFieldName();
        fieldName = fieldName.replace(".id", "").replace(".name", "");
        if ("sectionresource".equals(fieldName)) {
            fieldName = "entry_repair.sectionresource";
        }
        // Reads the '<field>.name' filters cached by cacheFilterColumnFilters and makes them the
        // F7 list's custom filters. With none cached, the F7 list gets no extra filters.
        List<QFilter> filters = (List<QFilter>) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), fieldName.concat(".name"));
        if (!CollectionUtils.isEmpty(filters)) {
            args.setCustomQFilters(filters);
        }
    }

    private void columSetDefaultValue(Map<String, JSONObject> gtFilterMap, CommonFilterColumn commonFilterColumn, String key, boolean isCurrentFilter, String pageId, String fieldName) {
        // Saved data model keys are ignored here, because getCurrentViewList handles them.
        if (key.contains("ganttentity")) {
            return;
        }
        JSONObject ganttQFilterObj = gtFilterMap.get(key);
        if (Objects.nonNull(ganttQFilterObj)) {
            String value = ganttQFilterObj.getString("value");
            try {
                // A JSON array value sets several defaults. ["1","2"] gives defaults 1 and 2 and,
                // in current-version mode, keeps only combo items with those values and caches 'id
                // in [1, 2]' as longs under the stripped field name.
                List<String> values = JSONObject.parseArray(value, String.class);
                List<Object> valueList = new ArrayList<>(values.size());
                for (String s : values) {
                    valueList.add(s);
                }
                //当前版本，移除同组版本非关系绑定单据数据
                if (isCurrentFilter) {
                    commonFilterColumn.setMustInput(true);
                    commonFilterColumn.getComboItems().removeIf(x -> !valueList.contains(x.getValue()));
                    QFilter qFilter = new QFilter("id", QCP.in, convertFilterValue(valueList));
                    GanttCacheUtils.cacheBigObject(pageId, fieldName, Collections.singletonList(qFilter));
                }
                commonFilterColumn.setDefaultValues(valueList);
            } catch (Exception e) {
                // A value that is not a JSON array becomes one default. In current-version mode it
                // keeps only the matching combo item and caches an id equality filter.
                if (isCurrentFilter) {
                    commonFilterColumn.setMustInput(true);
                    commonFilterColumn.getComboItems().removeIf(x -> !value.equals(x.getValue()));
                    QFilter qFilter = new QFilter("id", QCP.equals, convertFilterValue(value));
                    GanttCacheUtils.cacheBigObject(pageId, fieldName, Collections.singletonList(qFilter));
                }
                commonFilterColumn.setDefaultValue(value);
            }
        }
    }

    /**
     * Turns ids saved as text into longs for id filters: a list of strings becomes a list of
     * longs, and a string becomes one long. Any non-numeric element returns the whole original
     * value unchanged, so ['1','x'] comes back as it was. Other types pass through untouched.
     */
    private Object convertFilterValue(Object value) {

        try {
            if (value instanceof List) {
                List<Object> values = (List<Object>) value;
                List<Long> longList = new ArrayList<>(values.size());
                for (Object o : values) {
                    longList.add(Long.parseLong(o.toString()));
                }
                return longList;
            } else if (value instanceof String) {
                return Long.parseLong(value.toString());
            } else {
                return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // All filter handling runs inside a trace span that try-with-resources closes on every
        // exit.
        try (TraceSpan ignored = TracerWrapper.create(TraceSpanType.PMC_Gantt, this.getClass(), "setFilter")) {
           //处理过滤条件

            GanttFilterArg filterArg = new GanttFilterArg();
            // The merged platform filters become gantt filters, which later feed the build
            // contexts and the cached 'filterStr'.
            List<GanttQFilter> gtfilters = GanttUtils.setSearchQfilter(e.getMergeQFilters());

            GanttUtils.fieldNameConvertId(gtfilters, this.getView().getPageId());

            // Parameter models for hidden columns add their defaults as '<field>.id in' filters
            // with numeric ids. For example, field 'project' with defaults '5' and '6' gives
            // project.id in [5, 6].
            List<GanttFilterParamModel> ganttFilterParamModels = GanttUtils.getGanttFilterParamModels(this.getView());
            if (!CollectionUtils.isEmpty(ganttFilterParamModels)) {
                ganttFilterParamModels = ganttFilterParamModels.stream().filter(x -> x.getHiddenColumn()).collect(Collectors.toList());
                for (GanttFilterParamModel ganttFilterParamModel : ganttFilterParamModels) {
                    if (StringUtils.isNotBlank(ganttFilterParamModel.getFieldName()) && !CollectionUtils.isEmpty(ganttFilterParamModel.getDefaultValues())) {
                        List<Long> filterValues = (List<Long>) ganttFilterParamModel.getDefaultValues().stream().map(x -> Long.parseLong(x)).collect(Collectors.toList());
                        GanttQFilter defaultFilter = new GanttQFilter(ganttFilterParamModel.getFieldName().concat(".id"), "in", filterValues);
                        gtfilters.add(defaultFilter);
                    }

                }
            }

            Map<String, GanttQFilter> gtFilterMap = GanttUtils.getMapQFilter(gtfilters);
            // Toolbars and the summary switch are shown first and hidden again when a required
            // filter is missing or unresolved. In that case the query gets an always-false filter
            // and no gantt is built.
            this.getView().setVisible(Boolean.TRUE, new String[]{"toolbarap", "summaryshow", "toolbarap1"});
            if (mustFilterHasInput(gtFilterMap)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"toolbarap", "summaryshow", "toolbarap1"});
                e.addCustomQFilter(QFilter.of("1!=1"));
                return;
            }

            // The map handed to the filter argument is the same object that changeTimeFilterValue
            // updates next. As a result, the argument and the cached 'filterStr' both carry the
            // time bounds as a formatted list.
            filterArg.setSeachFilters(gtfilters);
            filterArg.setSeachFilterMap(gtFilterMap);
            changeTimeFilterValue(gtfilters, gtFilterMap);
            GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "filterStr", JSONObject.toJSONString(gtFilterMap));
            Map<String, GanttQFilter> filterMap = filterArg.getSeachFilterMap();

            //通过viewSchem计算该运行哪些视图甘特图
            GanttQFilter typeSchemFilter = filterMap.get("viewscheme.id");
            String metaKey = ((ListView) this.getView()).getBillFormId();
            Object viewSchemId;
            // When the view scheme column is shown, its value is used if it is one of the enabled
            // schemes. Otherwise, or when the column is hidden, the first enabled scheme is used,
            // which is the newest by creation time.
            boolean displaySchemeFilter = GanttUtils.displaySchemeFilter(this.getPageCache().getPageId(), "displayViewFilter");
            DynamicObject mGanttSourceObj = (DynamicObject) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "datasource");
            if (displaySchemeFilter) {
                viewSchemId = typeSchemFilter.getValue();
                DynamicObjectCollection enableColls = (DynamicObjectCollection) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "allViewScheme");
                Set<Long> enableIdSet = enableColls.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
                if (!enableIdSet.contains((Long) viewSchemId)) {
                    viewSchemId = enableColls.get(0).getLong("id");
                }
            } else {
                DynamicObjectCollection enableColls = (DynamicObjectCollection) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "allViewScheme");
                viewSchemId = enableColls.get(0).getLong("id");
            }
            // 通过id获取样式方案对象
            DynamicObject mJobViewSchemObj = BusinessDataServiceHelper.loadSingleFromCache(viewSchemId, "msplan_viewscheme");
            GanttQFilter viewSchemFilter = filterMap.get("ganttentity.id");

            // 获取当前选择数据模型
            List<String> dataModelTypeList = new ArrayList<>();
            // The list is still empty here, so this call returns the id of the first entity
            // selection row.
            String mainDataModelType = this.getMainDataModelType(mGanttSourceObj, dataModelTypeList);

            // 按数据模型过滤确定要展示的甘特图
            boolean displayEntityFilter = GanttUtils.displaySchemeFilter(this.getPageCache().getPageId(), "displayEntityFilter");
            // With the data model column shown, its single value or list is turned into strings,
            // and ids unknown to the data source are dropped. The main model is then chosen again:
            // the one remaining id, otherwise the first entity selection row, which is appended
            // when missing. For example, selection [A, B] with rows [C, A, B] gives main C and the
            // list [A, B, C].
            if (displayEntityFilter) {
                Object dataModelTypeValue = viewSchemFilter.getValue();
                if (dataModelTypeValue instanceof List) {
                    dataModelTypeList = (List) ((List) dataModelTypeValue).stream().map(String::valueOf).collect(Collectors.toList());
                } else {
                    dataModelTypeList.add(viewSchemFilter.getValue().toString());
                }

                Set<String> exitsIdSet = mGanttSourceObj.getDynamicObjectCollection("entityselect").stream().map(x -> x.getString("id")).collect(Collectors.toSet());
                Iterator<String> iterator = dataModelTypeList.iterator();
                while (iterator.hasNext()) {
                    if (!exitsIdSet.contains(iterator.next())) {
                        iterator.remove();
                    }
                }
                //确保有任务的甘特图
                mainDataModelType = this.getMainDataModelType(mGanttSourceObj, dataModelTypeList);
                if (!dataModelTypeList.contains(mainDataModelType)) {
                    dataModelTypeList.add(mainDataModelType);
                }
            } else {
                dataModelTypeList.add(mainDataModelType);
            }

            // 缓存当前甘特图任务实体
            GanttCacheUtils.cache(this.getPageCache(), "mainDataModelType", mainDataModelType);

            // 从实体数据源中获取核心数据实体.即数据模块中的任务实体
            String taskEntityNumber = GanttUtils.getTaskEntityNumber(mGanttSourceObj);

            // 获取过滤表达式中的版本类型过滤
            DynamicObject versionType = getFilterVersionType(mainDataModelType, filterMap, mGanttSourceObj);

            List<String> entryTagList = (List<String>) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "entryTagList");
            Map<String, List<ValueMapItem>> comboItemsMap = (Map<String, List<ValueMapItem>>) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "comboItemsMap");
            Map<String, DecimalPropModel> decimalPropMap = (Map<String, DecimalPropModel>) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "decimalPropMap");

            // The time filter's start and end are cached as epoch milliseconds, or reset to null
            // when absent.
            cacheFilterTime(filterArg, mGanttSourceObj);

            Map<String, String> modelTypeToCtrlMap = (Map<String, String>) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "modelTypeToCtrlMap");
            Map<String, String> modelTypeToFlexMap = (Map<String, String>) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "modelTypeToFlexMap");

            // One gantt is built per data model. Each build gets its own request id from
            // buildContext and its own cache entries keyed by data model.
            for (String dataModelType : dataModelTypeList) {
                GanttBuildContext ganttBuildContext = buildContext(filterArg, dataModelType, metaKey, mGanttSourceObj, mJobViewSchemObj);
                ganttBuildContext.setMianDataModelType(mainDataModelType);
                ganttBuildContext.setEntryTagList(entryTagList);
                ganttBuildContext.setComboItemsMap(comboItemsMap);
                ganttBuildContext.setDecimalPropMap(decimalPropMap);
                ganttBuildContext.setVersionType(versionType);
                setPreModel(ganttBuildContext);

                GanttCacheUtils.cacheWithDataModel(this.getPageCache(), dataModelType, "toDoShow", Boolean.FALSE.toString());
                // 缓存甘特图元数据对应的版本类型
                cacheEntityVersionMap(ganttBuildContext, taskEntityNumber);

                // The standard build strategy packages the context into the global model sent to
                // the control. setShowSet then applies the user's show settings to that model.
                AbstractGanttModelBuild build = new GanttModelStandardBuild();
                GanttModelBuilder builder = new GanttModelBuilder(build);
                GanttGlobalModel model = builder.packaging(ganttBuildContext);
                ganttBuildContext.getmGanttViewSchemModel().setGanttNums(dataModelTypeList.size());
                GanttUtils.setShowSet(model, this.getView());
                GanttBuildAfterModel afterModel = ganttBuildContext.getAfterModel();
                GanttCacheUtils.cacheWithDataModel(this.getPageCache(), dataModelType, "entryTag", afterModel.getEntryTag());

                //异步缓存构建数据
                MMCCommonThreadPoolUtil.getThreadExecutorService().execute(() -> {
                    GanttCacheUtils.cacheBigObjectWithDataModel(this.getView().getPageCache(), dataModelType, "ganttBuildContext", ganttBuildContext);
                    GanttCacheUtils.cacheBigObjectWithDataModel(this.getView().getPageCache(), dataModelType, "model", model);
                    GanttCacheUtils.cacheBigObjectWithDataModel(this.getView().getPageCache(), dataModelType, "viewSchem", model.getViewSchem());
                }, MMCCommonThreadPoolUtil.TaskTypeEnum.PMC_TASK.getTaskTypeName(), RequestContext.get(), OperationContext.get());

                // 请求返回
                String ganttCtl = modelTypeToCtrlMap.get(dataModelType);
                String flexpanelap3 = modelTypeToFlexMap.get(dataModelType);
                CustomControl custCtl = this.getView().getControl(ganttCtl);
                if (null != custCtl) {
                    custCtl.setData(model);
                }

                this.getView().setVisible(true, new String[]{flexpanelap3});
            }

            //清除可能的页面初始化
            String listFormId = ((ListView) this.getView()).getEntityId();
            // On the multi-gantt list form, controls of data models not built in this query are
            // emptied and their panels hidden, so results of an earlier selection do not remain.
            if (StringUtils.equals(listFormId, "mpdm_gantt_list_multi")) {
                for (Map.Entry<String, String> entry : modelTypeToCtrlMap.entrySet()) {
                    if (!dataModelTypeList.contains(entry.getKey())) {
                        CustomControl custCtl = this.getView().getControl(entry.getValue());
                        custCtl.setData(null);
                        this.getView().setVisible(false, new String[]{modelTypeToFlexMap.get(entry.getKey())});
                    }
                }
            }

            // 缓存数据中心Id
            GanttCacheUtils.cache(this.getPageCache(), "dataSourceId", mGanttSourceObj.get("id").toString());
            // 缓存当前视图实体
            GanttCacheUtils.cache(this.getPageCache(), "viewSchemEntity", mainDataModelType);
            // 缓存当前视图任务实体编码
            GanttCacheUtils.cache(this.getPageCache(), "taskEntityIds", taskEntityNumber);
            // 缓存当前视图对象
            GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "viewSchemObj", mJobViewSchemObj);
            // 缓存当前数据集合
            GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "dataModelTypeList", dataModelTypeList);
        }
        // The always-false condition makes the list query return no rows; the gantt controls get
        // their data only through setData above. The early return for missing required filters
        // adds the same condition before returning.
        e.addCustomQFilter(QFilter.of("1!=1"));
    }

    /**
     * Returns the only entry when the list has exactly one. For an empty list or several entries,
     * it returns the first entity selection row's id, whether or not that id is in the list.
     */
    private String getMainDataModelType(DynamicObject mGanttSourceObj, List<String> ganttEntityList) {
        if (ganttEntityList.size() == 1) {
            return ganttEntityList.get(0);
        } else {
            DynamicObjectCollection dynamicObjectCollection = mGanttSourceObj.getDynamicObjectCollection("entityselect");
            long ganttEntityId = dynamicObjectCollection.get(0).getLong("id");
            return Long.toString(ganttEntityId);
        }
    }

    private void changeTimeFilterValue(List<GanttQFilter> gtfilters, Map<String, GanttQFilter> gtFilterMap) {
        // Rewrites the time filter's map entry as a two-element list of formatted times, start
        // first. A '>=' bound is inserted at index 0 and any other bound at index min(1, size). So
        // '<' then '>=' gives [end] then [start, end], and '>=' then '<' gives [start] then
        // [start, end]. The replacement keeps the original property and operator.
        String timeFilterField = GanttCacheUtils.getCache(this.getPageCache(), "timeFilterField");
        if (StringUtils.isNotBlank(timeFilterField)) {
            List<String> timeList = new ArrayList<>(2);
            for (GanttQFilter gtfilter : gtfilters) {
                if (timeFilterField.equals(gtfilter.getProperty())) {
                    if (gtfilter.getCp().equals(">=")) {
                        timeList.add(0, DateFormatUtils.format((Date) gtfilter.getValue(), "yyyy-MM-dd HH:mm:ss"));
                    } else {
                        timeList.add(Math.min(1, timeList.size()), DateFormatUtils.format((Date) gtfilter.getValue(), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }

            GanttQFilter ganttQFilter = gtFilterMap.get(timeFilterField);
            if (Objects.nonNull(ganttQFilter)) {
                GanttQFilter timeQFilter = new GanttQFilter(ganttQFilter.getProperty(), ganttQFilter.getCp(), timeList);
                gtFilterMap.put(timeFilterField, timeQFilter);
            }
        }
    }

    private GanttBuildContext buildContext(GanttFilterArg filterArg, String dataModelType, String metaKey,
                                           DynamicObject mGanttSourceObj, DynamicObject mJobViewSchemObj) {

        GanttBuildContext ganttBuildContext = new GanttBuildContext();
        ListView view = (ListView) this.getView();

        // Risk and index display come from the user's config for this list view.
        boolean showRisk = GanttUserConfigUtils.getShowRisk(view);
        ganttBuildContext.setShowRisk(showRisk);

        boolean showIndex = GanttUserConfigUtils.getShowIndex(view);
        ganttBuildContext.setShowIndex(showIndex);

        //生成requestId
        String randomId = this.getPageCache().get("randomid");
        if (StringUtils.isBlank(randomId)) {
            randomId = "0";
        } else {
            randomId = Integer.toString(Integer.parseInt(randomId) + 1);
        }
        this.getPageCache().put("randomid", randomId);
        String requestId = randomId + "&";
        ganttBuildContext.setRequestId(requestId);
        GanttCacheUtils.cacheWithDataModel(this.getPageCache(), dataModelType, "requestId", requestId);
        String entityId = ((ListView) this.getView()).getListModel().getEntityId();
        ganttBuildContext.setBillFormId(metaKey);
        ganttBuildContext.setEntityId(entityId);
        ganttBuildContext.setFilterArg(filterArg);

        //设置数据中心数据源
        ganttBuildContext.setmGanttSourceObj(mGanttSourceObj);
        // 设置样式方案数据源
        ganttBuildContext.setmJobViewSchemObj(mJobViewSchemObj);
        // Scheme parameters are derived from the context and the scheme row. The summary switch is
        // hidden when the scheme disables summary; otherwise it is shown and the scheme takes the
        // switch's current value.
        GanttViewSchemModel schemViewPara = GanttUtils.getSchemViewPara(ganttBuildContext, mJobViewSchemObj);
        if (!schemViewPara.getSummaryShow()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"summaryshow"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"summaryshow"});
            schemViewPara.setSummaryShow((Boolean) this.getModel().getValue("summaryshow"));
        }
        // The page show settings are copied into the scheme model after the summary value is set.
        GanttPageShowModel pageShowSet = GanttUserConfigUtils.getPageShowSet((ListView) this.getView());
        GanttDataUtils.copyProperties(schemViewPara, pageShowSet);
        ganttBuildContext.setSchemModel(schemViewPara);

        //按页面参数设置打印模式
        ganttBuildContext.getSchemModel().setPrintModeShow(view.getFormShowParameter().getCustomParam("printview") != null);
        ganttBuildContext.setDataModelType(dataModelType);
        DynamicObject dataModelEntity = GanttUtils.getDataModelEntity(mGanttSourceObj, dataModelType);
        ganttBuildContext.setDataModelEntity(dataModelEntity);
        ganttBuildContext.setPageId(this.getView().getPageId());
        // A page size of 0, including an unset value, becomes 1000.
        int pageSize = mGanttSourceObj.getInt("pagesize");
        ganttBuildContext.setPageSize(pageSize == 0 ? 1000 : pageSize);
        return ganttBuildContext;
    }

    /**
     * 获取数值类型字段的精度和是否隐藏小数点后零的标记
     */
    private Map<String, DecimalPropModel> getDecimalPropMap(FormMetadata formMeta, MainEntityType srcbillMainType) {
        // Collects each layout field's 'hide trailing zeros' flag by key, then pairs it with every
        // decimal property's scale by name. A property without a layout field gets false. A
        // property 'qty' with scale 2 and the flag set becomes DecimalPropModel(2, true).
        Map<String, Boolean> noDisplayScaleZeroMap = new HashMap<>(16);
        Map<String, DecimalPropModel> decimalPropMap = new HashMap<>(16);

        DataEntityPropertyCollection properties = srcbillMainType.getProperties();
        for (ControlAp<?> item : formMeta.getItems()) {
            if (item instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) item;
                String key = fieldAp.getKey();
                boolean noDisplayScaleZero = fieldAp.isNoDisplayScaleZero();
                noDisplayScaleZeroMap.put(key, noDisplayScaleZero);
            }
        }

        for (IDataEntityProperty property : properties) {
            if (property instanceof DecimalProp) {
                DecimalProp decimalProp = (DecimalProp) property;
                String name = decimalProp.getName();
                int scale = decimalProp.getScale();
                boolean noDisplayScaleZero = Boolean.TRUE.equals(noDisplayScaleZeroMap.get(name));
                DecimalPropModel decimalPropModel = new DecimalPropModel(scale, noDisplayScaleZero);
                decimalPropMap.put(name, decimalPropModel);
            }
        }
        return decimalPropMap;
    }

    /**
     * 获取下拉字段的选项
     */
    private Map<String, List<ValueMapItem>> getComboItemsMap(MainEntityType srcbillMainType) {
        // Maps each combo or bill status property name to its option list, read through ComboProp.
        Map<String, List<ValueMapItem>> comboItemsMap = new HashMap<>(16);
        DataEntityPropertyCollection properties = srcbillMainType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof BillStatusProp || property instanceof ComboProp) {
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                String name = property.getName();
                comboItemsMap.put(name, comboItems);
            }
        }
        return comboItemsMap;
    }

    private List<String> getEntryTagList(MainEntityType srcbillMainType) {
        // Keeps the names of all entities in the task type that are entries, in map iteration
        // order.
        Map<String, EntityType> allEntities = srcbillMainType.getAllEntities();
        List<String> entryTagList = new ArrayList<>(allEntities.size());
        for (Map.Entry<String, EntityType> typeEntry : allEntities.entrySet()) {
            if (typeEntry.getValue() instanceof EntryType) {
                entryTagList.add(typeEntry.getKey());
            }
        }
        return entryTagList;
    }

    /**
     * 获取过滤条件中的版本类型对象
     *
     * @param filterMap         过滤条件
     * @param mGanttSourceObj   数据中心
     */
    private DynamicObject getFilterVersionType(String mainDataModelType, Map<String, GanttQFilter> filterMap, DynamicObject mGanttSourceObj) {

        // 清除上次版本类型表达式
        GanttCacheUtils.removeCacheBigObject(this.getView().getPageId(), "versionTypeObj");
        // 从数据中心中找到当前域实体
        String taskEntityNumber = GanttUtils.getTaskEntityNumber(mGanttSourceObj);
        GanttQFilter versionQFilter = null;
        // 获取视图集合
        DynamicObjectCollection entitySelectColl = mGanttSourceObj.getDynamicObjectCollection("entityselect");
        // Only the main data model's entity selection row is inspected, and the loop stops after
        // it. For each condition on the task entity, the filter on '<versionField>.id' is taken;
        // when several match, the last one decides.
        for (DynamicObject entitySelect : entitySelectColl) {
            long ganttEntity = entitySelect.getLong("id");
            if (!StringUtils.equals(mainDataModelType, Long.toString(ganttEntity))) {
                continue;
            }
            DynamicObjectCollection entityConditionColl = entitySelect.getDynamicObjectCollection("entitycondition");
            for (DynamicObject entityCondition : entityConditionColl) {
                String centityNumber = entityCondition.getString("centity.number");
                String versionFiled = entityCondition.getString("versionfiled");
                if (StringUtils.equals(taskEntityNumber, centityNumber)) {
                    versionQFilter = filterMap.get(versionFiled.concat(".id"));
                }
            }
            break;
        }

        // No version filter means no version type, and nothing further is cached.
        if (versionQFilter == null) {
            return null;
        }

        // The filter value is the selected version id. A deleted version stops the query with a
        // business exception rather than showing an empty gantt.
        Object value = versionQFilter.getValue();
        QFilter qFilter = new QFilter("id", QCP.equals, value);
        DynamicObject version = QueryServiceHelper.queryOne("mpdm_gantt_version", "versiontype", qFilter.toArray());
        if (Objects.isNull(version)) {
            throw new KDBizException(ResManager.loadKDString("当前版本已删除，无法查看。", "GanttFormTplPlugin_10", "bd-mpdm-gantt", new Object[0]));
        }
        DynamicObject versionType = BusinessDataServiceHelper.loadSingle(version.getLong("versiontype"), "mpdm_gantt_versiontype");
        // The version type row and the version id are cached for commands as well as returned.
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "versionTypeObj", versionType);
        GanttCacheUtils.cache(this.getView().getPageCache(), "versionid", value.toString());

        return versionType;
    }

    /**
     * 缓存当前数据模型下各单据实体的版本控制字段
     */
    private void cacheEntityVersionMap(GanttBuildContext ganttBuildContext, String taskEntityNumber) {

        // Builds, for this data model only, a map from condition entity number to version field,
        // keeping entries where both are set. The task entity's version field is cached
        // separately, even when it is blank.
        DynamicObject mGanttSourceObj = ganttBuildContext.getmGanttSourceObj();
        String dataModelType = ganttBuildContext.getDataModelType();
        // 获取视图集合
        DynamicObjectCollection entitySelectColl = mGanttSourceObj.getDynamicObjectCollection("entityselect");
        Map<String, String> entityVersionMap = new HashMap<>(16);
        for (DynamicObject entitySelect : entitySelectColl) {
            Long ganttEntityId = entitySelect.getLong("id");
            if (!StringUtils.equals(dataModelType, Long.toString(ganttEntityId))) {
                continue;
            }
            DynamicObjectCollection entityConditionColl = entitySelect.getDynamicObjectCollection("entitycondition");
            for (DynamicObject entityCondition : entityConditionColl) {
                String centityNumber = entityCondition.getString("centity.number");
                String versionFiled = entityCondition.getString("versionfiled");
                if (StringUtils.isNotBlank(centityNumber) && StringUtils.isNotBlank(versionFiled)) {
                    entityVersionMap.put(centityNumber, versionFiled);
                }
                if (StringUtils.equals(taskEntityNumber, centityNumber)) {
                    GanttCacheUtils.cacheBigObjectWithDataModel(this.getView().getPageCache(), dataModelType, "taskEntityVersionField", versionFiled);
                }
            }
            break;
        }

        // 清除各实体的旧缓存
        if (Objects.nonNull(entityVersionMap)) {
            // Cached entries named after each entity number in the map are removed for this data
            // model before the new map is stored. The 'haveTaskEntity' marker is cleared as well.
            for (Map.Entry<String, String> entry : entityVersionMap.entrySet()) {
                GanttCacheUtils.removeBigObjectWithDataModel(this.getView().getPageCache(), dataModelType, entry.getKey());
            }
        }

        GanttCacheUtils.cacheBigObjectWithDataModel(this.getView().getPageCache(), dataModelType, "entityVersionMap", entityVersionMap);
        // 清空含有任务实体标记
        GanttCacheUtils.removeBigObjectWithDataModel(this.getView().getPageCache(), dataModelType, "haveTaskEntity");
    }

    private void setPreModel(GanttBuildContext ganttBuildContext) {
        // The pre-model carries the request id, page id, the scale and unit from the cached
        // 'pageShowSet', the to-do flag, and the empty-bar mode from the scheme. It relies on
        // updatePageData having cached 'pageShowSet' first.
        GanttViewSchemModel schemViewPara = ganttBuildContext.getSchemModel();
        GanttBuildPreModel preModel = new GanttBuildPreModel();
        preModel.setRequestId(ganttBuildContext.getRequestId());
        preModel.setPageId(this.getView().getPageId());
        GanttPageShowModel pageShowModel = (GanttPageShowModel) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "pageShowSet");
        // The scale is sent in BigDecimal string form.
        preModel.setScale(pageShowModel.getCellScale().toString());
        preModel.setCellUnitType(pageShowModel.getCellUnitType());
        preModel.setToDoShow(schemViewPara.getTodoShow());
        preModel.setEmptyBarCrossModel(GanttDealDataUtils.getEmptyCrossModel(schemViewPara));
        ganttBuildContext.setPreModel(preModel);
    }

    private boolean mustFilterHasInput(Map<String, GanttQFilter> gtFilterMap) {
        // The two preview task gantt entities skip this check.
        String entityId = this.getView().getEntityId();
        if (StringUtils.equals("pmts_task_pre_gantt", entityId) || StringUtils.equals("pmts_task_pre_task_gantt", entityId)) {
            return false;
        }
        // The map comes from cacheFilterInfo. When it is missing or empty, nothing is required.
        Map<String, String> mustInputFieldMap = (Map<String, String>) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "mustInputFieldMap");

        if (Objects.isNull(mustInputFieldMap) || mustInputFieldMap.size() == 0) {
            return false;
        }

        // A '.name' key left in the filter map for a required field counts as an entry that found
        // no data, and that field's caption is reported.
        List<String> errorFields = new ArrayList<>();
        for (String key : gtFilterMap.keySet()) {
            if (key.contains(".name")) {
                String replace = key.replace(".name", "");
                if (mustInputFieldMap.containsKey(replace)) {
                    errorFields.add(mustInputFieldMap.get(replace));
                }

            }
        }

        if (!CollectionUtils.isEmpty(errorFields)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("未查询到必录过滤条件 %s 对应数据。", "GanttFormTplPlugin_7", "bd-mpdm-gantt", new Object[0]), String.join(",", errorFields)));
            // On failure only 'ganttctl' is reset to an empty model. The caller then adds an
            // always-false filter.
            CustomControl custCtl = this.getView().getControl("ganttctl");
            JSONObject result = (JSONObject) JSONObject.toJSON(new GanttGlobalModel());
            custCtl.setData(result);
            return true;
        }

        // Each filtered key, minus '.id', clears its field from the map, and captions left over
        // are required fields with no value. For example, required {project: Project} with filter
        // key 'project.id' leaves nothing, so the check passes.
        for (String key : gtFilterMap.keySet()) {
            mustInputFieldMap.remove(key.replace(".id", ""));
        }
        if (mustInputFieldMap.size() > 0) {
            Collection<String> values = mustInputFieldMap.values();
            String join = String.join(",", values);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请设置必录过滤条件 %s 的值。", "GanttFormTplPlugin_6", "bd-mpdm-gantt", new Object[0]), join));
            CustomControl custCtl = this.getView().getControl("ganttctl");
            JSONObject result = (JSONObject) JSONObject.toJSON(new GanttGlobalModel());
            custCtl.setData(result);
            return true;
        }

        return false;
    }

    private void cacheFilterTime(GanttFilterArg filterArg, DynamicObject mGanttSourceObj) {
        // Both bounds are reset to null before scanning, so a query without a time filter keeps no
        // bounds from the last one. Only '>=' sets the start and only '<' sets the end, in epoch
        // milliseconds; other operators on the time field are ignored.
        CommonDateFilterColumn column = GanttUtils.defaultStandardTimeFilterColumn(mGanttSourceObj);
        List<GanttQFilter> ganttQFilters = filterArg.getSeachFilters();
        GanttCacheUtils.cache(this.getPageCache(), "filterStartTime", null);
        GanttCacheUtils.cache(this.getPageCache(), "filterEndTime", null);
        if (column != null) {

            for (GanttQFilter filter : ganttQFilters) {
                if (filter.getProperty().equals(column.getFieldName())) {

                    long tmpTime = ((Date) filter.getValue()).getTime();
                    String cp = filter.getCp();
                    if (cp.equals(">=")) {
                        GanttCacheUtils.cache(this.getPageCache(), "filterStartTime", Long.toString(tmpTime));
                    }
                    if (cp.equals("<")) {
                        GanttCacheUtils.cache(this.getPageCache(), "filterEndTime", Long.toString(tmpTime));
                    }

                }
            }
        }
    }

    //提示栏确认调用，如果关闭清除弹窗缓存
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The callback id is looked up as a command key. A registered class implementing
        // IGanttCommandConfirmCallBack is called only on Yes, while an unregistered id or a class
        // without that interface goes to openDetailConfirm.
        super.confirmCallBack(event);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        String className = GanttEventSingleton.getSingleInstance().getEventCommand(event.getCallBackId(), billFormId);
        if (StringUtils.isNotBlank(className)) {
            Object classInstance = TypesContainer.getOrRegisterSingletonInstance(className);
            if (classInstance instanceof IGanttCommandConfirmCallBack) {
                if (event.getResult() == MessageBoxResult.Yes) {
                    IGanttCommandConfirmCallBack command = (IGanttCommandConfirmCallBack) classInstance;
                    command.confirmCallBack(event);
                }
            } else {
                openDetailConfirm(event);
            }
        } else {
            openDetailConfirm(event);
        }
    }

    private void openDetailConfirm(MessageBoxClosedEvent event) {
        // On Yes to 'showFormConfirmCallBack', the show parameter cached as 'showForm' is opened,
        // and a missing one raises a business exception. Any other result or callback id removes
        // the cached parameter, so declining discards it.
        if (event.getResult() == MessageBoxResult.Yes && "showFormConfirmCallBack".equals(event.getCallBackId())) {
            FormShowParameter showParameter = (FormShowParameter) GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "showForm");
            if (!Objects.nonNull(showParameter)) {
                throw new KDBizException(ResManager.loadKDString("打开页面参数获取失败。", "GanttFormTplPlugin_11", "bd-mpdm-gantt", new Object[0]));
            }
            this.getView().showForm((FormShowParameter) showParameter);
        } else {
            GanttCacheUtils.removeCacheBigObject(this.getView().getPageId(), "showForm");
        }
    }
}
