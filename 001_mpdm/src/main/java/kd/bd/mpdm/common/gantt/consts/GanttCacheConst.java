package kd.bd.mpdm.common.gantt.consts;

/**
 * 甘特图缓存常量
 */
public class GanttCacheConst {

    /**
     * 时间过滤字段
     */
    public static final String TIMEFILTERFIELD = "timeFilterField";

    /**
     * 展示待办开关
     */
    public static final String TODOSHOW = "toDoShow";

    /**
     * 甘特图实体标签
     */
    public static final String ENTRYTAG = "entryTag";
    /**
     * 甘特图数据源id
     */
    public static final String DATASOURCEID = "dataSourceId";
    /**
     * 数据方案实体
     */
    public static final String VIEWSCHEMENTITY = "viewSchemEntity";
    /**
     * 任务实体ID
     */
    public static final String TASKENTITYIDS = "taskEntityIds";

    /**
     * 时间刻度
     */
    public static final String SCALE = "scale";

    /**
     * 单元格类型
     */
    public static final String CELLUNITTYPE = "cellUnitType";

    /**
     * 过滤开始
     */
    public static final String FILTERSTARTTIME = "filterStartTime";
    /**
     * 过滤结束
     */
    public static final String FILTERENDTIME = "filterEndTime";

    /**
     * 组织标签
     */
    public static final String MAINORGFIELD = "mainOrgField";

    /**
     * 主实体数据模型类型
     */
    public static final String MAINDATAMODELTYPE = "mainDataModelType";

    /**
     * 需要过滤的字段
     */
    public static final String NEEDFILTERFIELDS = "needFilterFields";

    /**
     * 选中的行
     */
    public static final String SELECTTASKID = "selectTaskId";


    /**
     * 树的index
     */
    public static final String TREEINDEX = "treeIndex";

    /**
     * 页码
     */
    public static final String PAGENUM = "pageNum";

    /**
     * 打印计数器
     */
    public static final String PRINTTPLFLAG = "printTplFlag";

}
