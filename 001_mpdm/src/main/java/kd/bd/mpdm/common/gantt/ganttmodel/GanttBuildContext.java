/*
 * Carries the state of one gantt chart build through plain accessors: identifiers, the global
 * filter, source and scheme configuration objects, combo and number formatting maps, icon and
 * colour maps, paging values, and the pre, cycle and after models. It implements Serializable, so
 * every non-transient field must be serializable for the context to be written. The refresh flag
 * and the resource list are transient and come back as false and null after deserialization. Only
 * cycleModel, customGanttSourceMap and customDataMap start non-null; every other reference field
 * stays null until its setter runs.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;

/**
 * 构建甘特图时的上下文
 */
public class GanttBuildContext implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes contexts serialized earlier fail
     * to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -2986115739715665419L;

    // 请求ID
    private String requestId;

    // 甘特图表单标识
    private String billFormId;

    // 所属实体标识
    private String entityId;

    // 全局过滤条件
    private GanttFilterArg filterArg;

    // 甘特图配置对象
    private DynamicObject mGanttSourceObj;

    // 计划配置对象
    private DynamicObject mJobViewSchemObj;

    // 甘特图视图方案Model
    private GanttViewSchemModel schemModel;

    // 引用来源：计划视图或表单
    private String dataModelType;

    // 引用来源：计划视图或表单（主视图）
    private String mianDataModelType;

    // 所属业务实体类型：单据或项目
    private String viewType;

    // 所属业务实体
    private DynamicObject dataModelEntity;

    // 所用的版本
    private DynamicObject versionType;

    // 所用的业务对象
    private List<String> entryTagList;

    //所用任务业务单据的选项字段值映射
    private Map<String, List<ValueMapItem>> comboItemsMap;

    // 数值格式化model
    private Map<String, DecimalPropModel> decimalPropMap;

    // 甘特图视图方案Model
    private GanttViewSchemModel mGanttViewSchemModel;

    // 是否高级分组
    private String highGroupFlag;

    // 特征任务 分组字段与颜色的对应关系
    private Map<String, String> featureColorGroupMap;

    // 任务图标展示
    private Map<String, List<String>> barIconMap;

    // 任务条里的图片展示
    private Map<String, List<String>> barPictureMap;

    // 分页识别号
    private String pageId;

    // 分页条数
    private int pageSize = 0;

    // 是否有下一页
    private boolean hasNext = false;

    // 是否显示风险
    private boolean showRisk;

    // 是否显示序号
    private Boolean showIndex;

    private GanttBuildPreModel preModel;

    private GanttBuildAfterModel afterModel;

    /**
     * Created eagerly, so getCycleModel returns an object without a prior set unless setCycleModel
     * replaces it with null.
     */
    private GanttBuildCycleModel cycleModel = new GanttBuildCycleModel();

    /**
     * Keyed by Long id; starts as an empty mutable map, so callers may add entries to the map the
     * getter returns.
     */
    private Map<Long, DynamicObject> customGanttSourceMap = new HashMap<>();

    /**
     * Free-form values keyed by name. They are serialized with the context, so any stored value
     * needs to be serializable as well.
     */
    private Map<String, Object> customDataMap = new HashMap<>();

    /**
     * Transient, so it is left out of the serialized form; a deserialized context reports false
     * here whatever it held before.
     */
    private transient boolean isGanttRefresh = false;

    // 资源信息
    private transient List<ResourceComponent> resourceComp;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public GanttFilterArg getFilterArg() {
        return filterArg;
    }

    public void setFilterArg(GanttFilterArg filterArg) {
        this.filterArg = filterArg;
    }

    public DynamicObject getmGanttSourceObj() {
        return mGanttSourceObj;
    }

    public void setmGanttSourceObj(DynamicObject mGanttSourceObj) {
        this.mGanttSourceObj = mGanttSourceObj;
    }

    public DynamicObject getmJobViewSchemObj() {
        return mJobViewSchemObj;
    }

    public void setmJobViewSchemObj(DynamicObject mJobViewSchemObj) {
        this.mJobViewSchemObj = mJobViewSchemObj;
    }

    /**
     * schemModel and mGanttViewSchemModel are separate fields of the same type, and setting one
     * leaves the other unchanged.
     */
    public GanttViewSchemModel getSchemModel() {
        return schemModel;
    }

    public void setSchemModel(GanttViewSchemModel schemModel) {
        this.schemModel = schemModel;
    }

    /**
     * Kept apart from dataModelType; neither setter touches the other field.
     */
    public String getMianDataModelType() {
        return mianDataModelType;
    }

    public void setMianDataModelType(String mianDataModelType) {
        this.mianDataModelType = mianDataModelType;
    }

    public String getDataModelType() {
        return dataModelType;
    }

    public void setDataModelType(String dataModelType) {
        this.dataModelType = dataModelType;
    }

    public DynamicObject getDataModelEntity() {
        return dataModelEntity;
    }

    public void setDataModelEntity(DynamicObject dataModelEntity) {
        this.dataModelEntity = dataModelEntity;
    }

    public DynamicObject getVersionType() {
        return versionType;
    }

    public void setVersionType(DynamicObject versionType) {
        this.versionType = versionType;
    }

    public List<String> getEntryTagList() {
        return entryTagList;
    }

    /**
     * Stores the caller's list reference without copying, so later changes to that list show
     * through getEntryTagList.
     */
    public void setEntryTagList(List<String> entryTagList) {
        this.entryTagList = entryTagList;
    }

    public Map<String, List<ValueMapItem>> getComboItemsMap() {
        return comboItemsMap;
    }

    public void setComboItemsMap(Map<String, List<ValueMapItem>> comboItemsMap) {
        this.comboItemsMap = comboItemsMap;
    }

    public Map<String, DecimalPropModel> getDecimalPropMap() {
        return decimalPropMap;
    }

    public void setDecimalPropMap(Map<String, DecimalPropModel> decimalPropMap) {
        this.decimalPropMap = decimalPropMap;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }

    public GanttViewSchemModel getmGanttViewSchemModel() {
        return mGanttViewSchemModel;
    }

    public void setmGanttViewSchemModel(GanttViewSchemModel mGanttViewSchemModel) {
        this.mGanttViewSchemModel = mGanttViewSchemModel;
    }

    public String getHighGroupFlag() {
        return highGroupFlag;
    }

    public void setHighGroupFlag(String highGroupFlag) {
        this.highGroupFlag = highGroupFlag;
    }

    public Map<String, String> getFeatureColorGroupMap() {
        return featureColorGroupMap;
    }

    public void setFeatureColorGroupMap(Map<String, String> featureColorGroupMap) {
        this.featureColorGroupMap = featureColorGroupMap;
    }

    public Map<String, List<String>> getBarIconMap() {
        return barIconMap;
    }

    public void setBarIconMap(Map<String, List<String>> barIconMap) {
        this.barIconMap = barIconMap;
    }

    public Map<String, List<String>> getBarPictureMap() {
        return barPictureMap;
    }

    public void setBarPictureMap(Map<String, List<String>> barPictureMap) {
        this.barPictureMap = barPictureMap;
    }

    /**
     * Primitive boolean, so it defaults to false and is never null, unlike showIndex.
     */
    public boolean getShowRisk() {
        return showRisk;
    }

    public void setShowRisk(boolean showRisk) {
        this.showRisk = showRisk;
    }

    /**
     * Boxed Boolean with no default, so this returns null until setShowIndex runs; unboxing the
     * result directly would then throw NullPointerException.
     */
    public Boolean getShowIndex() {
        return showIndex;
    }

    public void setShowIndex(Boolean showIndex) {
        this.showIndex = showIndex;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(final String pageId) {
        this.pageId = pageId;
    }

    public GanttBuildPreModel getPreModel() {
        return preModel;
    }

    public void setPreModel(GanttBuildPreModel preModel) {
        this.preModel = preModel;
    }

    public GanttBuildAfterModel getAfterModel() {
        return afterModel;
    }

    public void setAfterModel(GanttBuildAfterModel afterModel) {
        this.afterModel = afterModel;
    }

    public GanttBuildCycleModel getCycleModel() {
        return cycleModel;
    }

    /**
     * Replaces the eagerly created cycle model; passing null makes getCycleModel return null.
     */
    public void setCycleModel(GanttBuildCycleModel cycleModel) {
        this.cycleModel = cycleModel;
    }

    public Map<Long, DynamicObject> getCustomGanttSourceMap() {
        return customGanttSourceMap;
    }

    public void setCustomGanttSourceMap(Map<Long, DynamicObject> customGanttSourceMap) {
        this.customGanttSourceMap = customGanttSourceMap;
    }

    public Map<String, Object> getCustomDataMap() {
        return customDataMap;
    }

    public void setCustomDataMap(Map<String, Object> customDataMap) {
        this.customDataMap = customDataMap;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    /**
     * Starts at 0 and is stored as given, with no check for negative values.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Starts false and changes only through setHasNext.
     */
    public boolean getHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    /**
     * Defaults to false and, since the field is transient, is false again after deserialization.
     */
    public boolean isGanttRefresh() {
        return isGanttRefresh;
    }

    public void setGanttRefresh(boolean ganttRefresh) {
        isGanttRefresh = ganttRefresh;
    }

    /**
     * Transient, so this is null after deserialization even if a list was set before.
     */
    public List<ResourceComponent> getResourceComp() {
        return resourceComp;
    }

    public void setResourceComp(List<ResourceComponent> resourceComp) {
        this.resourceComp = resourceComp;
    }
}
