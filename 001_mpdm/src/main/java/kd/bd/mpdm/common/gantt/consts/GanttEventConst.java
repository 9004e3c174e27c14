/*
 * Holds event-name strings as public static final constants, with no state or methods; code
 * compares incoming names against these values. Several values do not follow their constant's
 * name, for example GETNEXTDATA is "loadContent" and PMTSTASKEDIT is "editRow". Several values
 * equal keys in sibling classes: TBLDEL, TBLREFRESH and PRINT match GanttButtonConst's BTNDEL,
 * BAR_REFRESH and BAR_PRINT, and VERTICALSHOW and LINEISSHOW match GanttShowSetConst. Comparison
 * is case sensitive, so "deleteTask" here and GanttButtonConst's "deletetask" are different keys.
 */
package kd.bd.mpdm.common.gantt.consts;

/**
 * 前端事件常量
 */
public class GanttEventConst {

    /**
     * 展开
     */
    public static final String EXPANDNODEGTTREELIST = "expandNodeGtTreeList";

    /**
     * 搜索
     */
    public static final String SEARCHNODEGTTREELIST = "searchNodeGtTreeList";

    /**
     * 点击单元格
     */
    public static final String CELLCLICKGTTREELIST = "cellClickGtTreeList";
    /**
     * 点击单元格(wbs页签)
     */
    public static final String WBSCELLCLICKGTTREELIST = "wbscellClickGtTreeList";

    /**
     * 点击条
     */
    public static final String BARCLICKGTLIST = "barClickGtList";

    /**
     * 编辑单元格
     */
    public static final String CELLEDITGTTREELIST = "cellEditGtTreeList";

    /**
     * 选中节点
     */
    public static final String SELECTNODEGTTREELIST = "selectNodeGtTreeList";

    /**
     * 获取后台数据
     */
    public static final String GTRESTDATA = "gtRestData";


    /**
     * 初始化刷新页面
     * */
    public static final String GTREFRESHINICONTROLGANTTDATA = "gtRefreshIniControlGanttData";

    /**
     * 全部展开
     */
    public static final String GTEXPAND = "gtExpand";

    /**
     * 全部收缩
     */
    public static final String GTNARROW = "gtNarrow";
    /**
     * 跟换显示模式
     */

    public static final String GTSHOWMODE = "gtShowMode";
    /**
     * 定位变化，重新刷新一行数据
     */
    public static final String GTREFRESHNEWTREEROWDATA = "gtRefreshNewTreeRowData";
    /**
     * 定位变化，删除刷新树
     */

    public static final String GTREFRESHDELTREEROWDATA = "gtRefreshDelTreeRowData";
    /**
     * 刷新展开时候的行
     */
    public static final String GTREFRESHEXPANDNODE = "gtRefreshExpandNode";
    /**
     * 刷新选中的行
     */
    public static final String GTREFRESHSELECTNODE = "gtRefreshSelectNode";


    /**
     * 点击增加空行，刷新树和甘特图
     */
    public static final String GTREFRESHTABLE = "gtRefreshTable";

    /**
     * 时间编辑，刷新树
     */
    public static final String REFRESHGTTREELIST = "refreshGtTreeList";

    /**
     * 时间编辑，刷新甘特图
     */
    public static final String REFRESHGTCROSS = "refreshGtCross";

    /**
     * 点击联线
     */
    public static final String CROSSLINE = "crossline";

    /**
     * 您操作影响资源数据，重拉后续资源
     */
    public static final String GTREFRESHTASKS = "gtRefreshTasks";


    /**
     * 需求下推
     */
    public static final String DEMANDPUSH = "demandpush";

    /**
     * 生产下推
     */
    public static final String PRODUCTPUSH = "productpush";

    /**
     * 采购下推
     */
    public static final String PURCHASEPUSH = "purchasepush";

    /**
     * 任务方案下推
     */
    public static final String TASK_PLAN_DOC_PUSH = "taskplandocpush";

    /**
     * 联线删除
     */
    public static final String CROSSLINEDELETE = "crosslinedelete";
    /**
     * 删除任务入口
     */
    public static final String DELETETASK = "deleteTask";

    /**
     * 删除wbs入口
     */
    public static final String DELETEWBS = "deletewbs";

    /**
     * 复制任务入口
     */
    public static final String COPYTASK = "copyTask";

    /**
     * 复制wbs入口
     */
    public static final String COPYWBS = "copywbs";

    /**
     * 保存数据
     */
    public static final String SENDSAVEDATA = "sendSaveData";

    /**
     * 保存数据按钮
     */
    public static final String SAVEDATA = "saveData";

    /**
     * 升级task
     */
    public static final String UPTASK = "upTask";

    /**
     * 降级task
     */
    public static final String DOWNTASK = "downTask";

    /**
     * 关联关系
     */
    public static final String RELATIONORDER = "relationOrder";

    /**
     * 提前任务
     */
    public static final String ADVANCECHANGETASK = "advanceChangeTask";


    /**
     * 查看资源日历
     */
    public static final String VIEWRESOURCEDETAIL = "viewResourceDetail";

    /**
     * 拆分
     * */
    public static final String TASKSPLIT = "taskSplit";

    /**
     * 编辑行
     * */
    public static final String PMTSTASKEDIT = "editRow";

    /**
     * 快速新增任务入口
     */
    public static final String FASTDEFINECREATEDTASK = "fastdefinedcreatetask";

    /**
     * 快速新增里程碑入口
     */
    public static final String FASTDEFINEDCREATEMILEPOST = "fastdefinedcreatemilepost";

    /**
     * 快速新增(增wbs)入口
     */
    public static final String FASTDEFINEDNEXTWBS = "fastdefinednextwbs";

    /**
     * 快速新增(增任务)入口
     */
    public static final String FASTDEFINEDNEXTTASK = "fastdefinednexttask";

    /**
     * 批量修改入口
     */
    public static final String BATCHMODIFYTASK = "batchmodifytask";
    /**
     * 快速新增(增里程碑)入口
     */
    public static final String FASTDEFINEDNEXTMILEPOST = "fastdefinednextmilepost";

    /**
     * 时间编辑，刷新甘特图
     */
    public static final String GTREFRESHGANTTDATA = "gtRefreshGanttData";

    /**
     * 交换甘特图数据，刷新
     */
    public static final String EXCHANGEGANTTDATA = "exchangeGanttData";

    /**
     * 调整任务
     * */
    public static final String ADJUSTTASK  = "adjustTask";

    /**
     * 连接跨度线
     */
    public static final String LINEISSHOW = "lineisshow";

    /**
     * task筛选器
     */
    public static final String SELECTTASK = "selectTask";
    /**
     * 获取分页加载数据
     */
    public static final String GETNEXTDATA = "loadContent";

    /**
     * 日期线
     */
    public static final String VERTICALSHOW = "verticalshow";
    /**
     * 时间轴样式
     */
    public static final String TIMELINEROW = "timelinerow";

    /**
     * 显示设置
     */
    public static final String SHOWSET = "showset";


    /**
     * 单列拖动重新调整整个界面
     */
    public static final String CHANGEINITTABLEWIDTH = "changeInitTableWidth";

    /**
     * 拖动宽度
     */
    public static final String CHANGETREEWIDTH = "changeTreeWidth";
    /**
     * 双击列调整宽度
     */
    public static final String CHANGECOLUMNSWIDTH = "changeColumnsWidth";

    /**
     * barshow动重新调整整个界面
     */
    public static final String BARSHOW = "barshow";
    /**
     * emptybarshow
     */
    public static final String EMPTYBARSHOW = "emptybarshow";
    /**
     * 摘要
     */
    public static final String SUMMARYSHOW = "summaryshow";
    /**
     * 增加空行
     */
    public static final String ADDEMPTYROW = "addemptyrow";

    /**
     * 打印
     */
    public static final String SENDPRINTINFO = "sendPrintInfo";

    /**
     * PRINTPREVIEW, PRINTSET and PRINTTYPE sit next to SENDPRINTINFO without doc comments of their
     * own; each value is the constant name, written in lower or camel case.
     */
    public static final String PRINTPREVIEW = "printpreview";

    /**
     * "printset" is a separate string from SHOWSET's "showset"; only the whole string identifies
     * an event.
     */
    public static final String PRINTSET = "printset";

    /**
     * This value is camel case ("printType"), unlike its neighbours, so a lower-case "printtype"
     * would not equal it.
     */
    public static final String PRINTTYPE = "printType";


    /**
     * 删除
     */
    public static final String TBLDEL = "tbldel";


    /**
     * 刷新
     */
    public static final String TBLREFRESH = "tblrefresh";

    /**
     * 刷新
     */
    public static final String GANTTREFRESH = "ganttrefresh";

    /**
     * 打印
     */
    public static final String PRINT = "print";

    /**
     * "printview" differs from both "printpreview" and "print", so PRINTVIEW, PRINTPREVIEW and
     * PRINT are three separate keys.
     */
    public static final String PRINTVIEW = "printview";


    /**
     * 拖拽任务
     */
    public static final String DRAGTASK = "dragTask";

    /**
     * TBLLOG and TBLVERSIONTYPE use the same tbl prefix as TBLDEL and TBLREFRESH, which double as
     * button keys in GanttButtonConst.
     */
    public static final String TBLLOG = "tbllog";
    public static final String TBLVERSIONTYPE = "tblversiontype";
    /**
     * "timescale" is not the string "scale" used by GanttCacheConst.SCALE and
     * GanttResultConst.SCALE; the two cannot stand in for each other.
     */
    public static final String TIMESCALE = "timescale";
    public static final String SHOWSCOPE = "showscope";

    /**
     * The four dependency keys are the prefix bar_depend followed by month, week, day or hour, the
     * same words DateValueEnum uses as names. Removing the prefix from "bar_dependweek" leaves
     * "week", which DateValueEnum.forName resolves to WEEK, 604800000 ms.
     */
    public static final String BAR_DEPENDMONTH = "bar_dependmonth";  //月依赖
    public static final String BAR_DEPENDWEEK = "bar_dependweek";  //周依赖
    public static final String BAR_DEPENDDAY = "bar_dependday";  //日依赖
    /**
     * Hour is the smallest unit in this set; DateValueEnum.HOUR is 3600000 ms.
     */
    public static final String BAR_DEPENDHOUR = "bar_dependhour";  //时依赖

    /**
     * Seventeen scale keys run down from bar_scale500 to bar_scale8. The number is part of the
     * string, so a key must match exactly: "bar_scale8", not "bar_scale08".
     */
    public static final String BAR_SCALE500 = "bar_scale500";  //刻度
    public static final String BAR_SCALE400 = "bar_scale400";  //刻度
    public static final String BAR_SCALE300 = "bar_scale300";  //刻度
    public static final String BAR_SCALE200 = "bar_scale200";  //刻度
    public static final String BAR_SCALE150 = "bar_scale150";  //刻度
    public static final String BAR_SCALE120 = "bar_scale120";  //刻度
    /**
     * bar_scale100 sits in the middle of the series, with six larger steps (500 to 120) above it
     * and ten smaller ones (90 to 8) below.
     */
    public static final String BAR_SCALE100 = "bar_scale100";  //刻度
    public static final String BAR_SCALE90 = "bar_scale90";  //刻度
    public static final String BAR_SCALE80 = "bar_scale80";  //刻度
    public static final String BAR_SCALE70 = "bar_scale70";  //刻度
    public static final String BAR_SCALE60 = "bar_scale60";  //刻度
    public static final String BAR_SCALE50 = "bar_scale50";  //刻度
    public static final String BAR_SCALE40 = "bar_scale40";  //刻度
    public static final String BAR_SCALE30 = "bar_scale30";  //刻度
    public static final String BAR_SCALE20 = "bar_scale20";  //刻度
    public static final String BAR_SCALE10 = "bar_scale10";  //刻度
    /**
     * Below 10 the series jumps straight to 8; there is no other single-digit scale key.
     */
    public static final String BAR_SCALE8 = "bar_scale8";  //刻度
    /**
     * BAR_TIMELINEROW2 and BAR_TIMELINEROW3 add a bar_ prefix and a digit to the TIMELINEROW value
     * "timelinerow", so neither equals it.
     */
    public static final String BAR_TIMELINEROW2 = "bar_timelinerow2";  //时间轴样式
    public static final String BAR_TIMELINEROW3 = "bar_timelinerow3";  //时间轴样式


}
