package kd.bd.mpdm.common.gantt.consts;

/**
 * 甘特图缓存常量
 */
public class GanttBigCacheConst {

    /**
     * 构建甘特图的对象缓存
     */
    public static final String GANTTBUILDCONTEXT = "ganttBuildContext";
    /**
     * 实体字段标签集合缓存
     */
    public static final String ENTRYTAGLIST = "entryTagList";
    /**
     * 下拉框映射缓存
     */
    public static final String COMBOITEMSMAP = "comboItemsMap";
    /**
     * 甘特图模型构建缓存
     */
    public static final String GANTTMODEL = "model";
    /**
     * 数据源缓存
     */
    public static final String DATASOURCE = "datasource";
    /**
     * 方案对象缓存
     */
    public static final String VIEWSCHEMOBJ = "viewSchemObj";
    /**
     * 方案缓存
     */
    public static final String VIEWSCHEM = "viewSchem";
    /**
     * 任务引用了版本实体的字段缓存
     */
    public static final String TASKENTITYVERSIONFIELD = "taskEntityVersionField";
    /**
     * 实体版本映射缓存
     */
    public static final String ENTITYVERSIONMAP = "entityVersionMap";
    /**
     * 版本设置对象缓存
     */
    public static final String VERSIONTYPEOBJ = "versionTypeObj";
    /**
     * 版本设置id
     */
    public static final String VERSIONID = "versionid";
    /**
     * 必录字段映射缓存
     */
    public static final String MUSTINPUTFIELDMAP = "mustInputFieldMap";
    /**
     * 字段到分录映射的缓存
     */
    public static final String FIELDTOENTITYMAP = "fieldToEntityMap";
    /**
     * 过滤SQL字符串的缓存
     */
    public static final String FILTERSTR = "filterStr";
    /**
     * 实体缓存
     */
    public static final String ENTITY = "ganttentity";
    /**
     * 方案缓存
     */
    public static final String VIEWSCHEME = "viewscheme";

    /**
     * 设置显示的任务引用了实体缓存
     */
    public static final String HAVETASKENTITY = "haveTaskEntity";

    /**
     * 待办任务数据集合
     */
    public static final String TODOTASKDATALIST = "toDoTaskDataList";
    /**
     * 待办空行数据集合
     */
    public static final String TODOEMPTYTASKDATALIST = "toDoEmptyTaskDataList";
    /**
     * 待办其他实体数据集合
     */
    public static final String TODODATALIST = "toDoDataList";
    /**
     * 待办Map集合
     */
    public static final String TODODATALISTMAP = "toDoDataListMap";
    /**
     * 甘特图数据集合
     */
    public static final String DATALIST = "dataList";
    /**
     * 前端数据集合
     */
    public static final String FORNTDATALIST = "forntDataList";
    /**
     * 分组数据map
     */
    public static final String DATALISTMAP = "dataListMap";

    /**
     * 一般任务数据集合
     */
    public static final String TASKDATALIST = "taskDataList";
    /**
     * 空行数据集合
     */
    public static final String EMPTYTASKDATALIST = "emptyTaskDataList";
    /**
     * 数据模型类型缓存
     */
    public static final String DATAMODELTYPELIST = "dataModelTypeList";
    /**
     * 数据模型类型与控件名称缓存
     */
    public static final String MODELTYPETOCTRLMAP = "modelTypeToCtrlMap";
    /**
     * 数据模型类型与面板缓存
     */
    public static final String MODELTYPETOFLEXMAP = "modelTypeToFlexMap";

    /**
     * 甘特图选中行数据集合
     */
    public static final String SELECT_DATALIST_ID = "selectDataListId";

    /**
     * 待办选中行数据
     */
    public static final String TODO_SELECT_DATALIST_ID = "toDoSelectDataListId";

    /**
     * 甘特图收起任务
     */
    public static final String UNEXPANDIDS = "unExpandIds";
    /**
     * 待办收起任务
     */
    public static final String TODO_UNEXPANDIDS = "toDoUnExpandIds";
    /**
     * 请求id 用于筛选器传值过程临时缓存
     */
    public static final String REQUESTID = "requestId";
    /**
     * 是否打开表单
     */

    public static final String SHOWFORM = "showForm";

    /**
     * 个人配置类型
     */
    public static final String PAGESHOWSET = "pageShowSet";
    /**
     * 公共默认配置
     */
    public static final String DEFAULTPAGESHOWSET = "defaultPageShowSet";

    /**
     * 分录id跟id的缓存
     */
    public static final String ENTRYIDTOIDMAP = "entryIdToIdMap";

    /**
     * 当前实体所有方案
     */
    public static final String ALLVIEWSCHEME = "allViewScheme";


    /**
     * 小数点属性
     */
    public static final String DECIMALPROPMAP = "decimalPropMap";


    /**
     * 资源任务与所选组织内容的差集
     */
    public static final String RESOURCECOMP = "resourceComp";

}
