package kd.bd.mpdm.common.gantt.consts;

/**
 * 返回前台常量
 */
public class GanttResultConst {

    /**
     * 调用方法名称
     */
    public static final String METHODNAME = "methodName";

    /**
     * 是否成功
     */
    public static final String SUCCESS = "success";

    /**
     * 消息
     */
    public static final String MESSAGE = "message";

    /**
     * 数据列表
     */
    public static final String DATALIST = "dataList";
    /**
     * 前台渲染数据列表
     */
    public static final String DATALISTMAP = "dataListMap";

    /**
     * 空bar的数据
     */
    public static final String EMPTYBARSLIST = "emptyBarsList";
    /**
     * 总行数
     */
    public static final String TOTALROW = "totalRow";
    /**
     * 待办数据列表
     */
    public static final String TODODATALISTMAP = "toDoDataListMap";

    /**
     * 选中数据列表
     */
    public static final String SELECT_DATALIST = "selectDataList";

    /**
     * 待办选中数据列表
     */
    public static final String TODO_SELECT_DATALIST = "toDoSelectDataList";

    /**
     * 选中数据列表Id
     */
    public static final String SELECT_DATALIST_ID = "selectDataListId";

    /**
     * 待办选中数据列表Id
     */
    public static final String TODO_SELECT_DATALIST_ID = "toDoSelectDataListId";

    /**
     * 任务数据列表
     */
    public static final String TASKDATALIST = "taskDataList";

    /**
     * 是否有下一页
     */
    public static final String PLANHASNEXT = "hasNext";

    /**
     * 分页数据
     */
    public static final String PAGEDATA = "pageData";
    /**
     * 方案
     */
    public static final String VIEWSCHEM = "viewSchem";

    /**
     * 列
     */
    public static final String COLUMNS = "columns";

    /**
     * 显示模式
     */
    public static final String SHOWMODE = "showMode";

    /**
     * id
     */
    public static final String ID = "id";
    /**
     * isRefresh
     */
    public static final String ISREFRESH = "isRefresh";
    /**
     * 筛选器
     */
    public static final String PIRVATECONDITION = "pirvateCondition";
    /**
     * 默认筛选器
     */
    public static final String PIRVATECONDITION_ID = "pirvateConditionId";

    /**
     * 刻度
     */
    public static final String SCALE = "scale";

    /**
     * 单元格类型
     */
    public static final String CELLUNITTYPE = "cellUnitType";
    /**
     * 日期区域高度
     */
    public static final String AREAHEIGHT = "height";

    /**
     * 已读待办数显示行数
     */
    public static final String TODO_SHOWROWS = "showRows";

    /**
     * 显示线
     */
    public static final String YLINES = "yLines";
    /**
     * 任务数据集合
     */
    public static final String TODOTASKDATALIST = "toDoTaskDataList";
    /**
     * 待办其他实体数据集合
     */
    public static final String TODODATALIST = "toDoDataList";
    /**
     * 甘特图制格式
     */
    public static final String GANTTTYPE = "ganttType";
    /**
     * 泳道图头部数据
     */
    public static final String SUMMARY_HEADER = "header";
    /**
     * 泳道图泳道数据
     */
    public static final String SUMMARY_BODY = "body";
    /**
     * 泳道图行数
     */
    public static final String SUMMARY_SHOWROWS = "showRows";
    /**
     * 泳道图数据
     */
    public static final String SUMMARY_DATA = "data";

    /**
     * 泳道图比例
     */
    public static final String SUMMARY_RATE = "rate";

}
