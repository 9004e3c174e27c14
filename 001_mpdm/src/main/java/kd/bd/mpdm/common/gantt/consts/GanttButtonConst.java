/*
 * Holds button key strings as public static final constants, with no state or logic, so callers
 * only compare an incoming key against these values. Prefixes are mixed: some values start with
 * bar_, some with tbl and some with neither. The value, not the constant name, decides a match.
 */
package kd.bd.mpdm.common.gantt.consts;

/**
 * 按钮常量
 */
public class GanttButtonConst {

    /**
     * "bar_expand" and "bar_narrow" are not the GanttEventConst names "gtExpand" and "gtNarrow",
     * so button keys and event names cannot be swapped.
     */
    public static final String BAR_EXPAND = "bar_expand"; //展开
    public static final String BAR_NARROW = "bar_narrow"; //收起
    public static final String BAR_SHOWMODE_BOTH = "bar_showmode_both";  //双向显示
    public static final String BAR_SHOWMODE_LEFT = "bar_showmode_left";  //左向显示
    public static final String BAR_SHOWMODE_RIGHT = "bar_showmode_right";  //右向显示

    /**
     * BAR_ADD's value is "tblnew", not a bar_ string, in line with BTNCOPY, BTNDEL and
     * BAR_REFRESH, which also start with tbl.
     */
    public static final String BAR_ADD = "tblnew";  //新增
    public static final String BAR_TASKCONNECT = "bar_taskconnect";  //任务连接
    public static final String BAR_SAVEVERSION = "saveversion";  //保存版本
    public static final String BAR_VIEWVERSION = "viewversion";  //查看版本
    public static final String BAR_DELETEVERSION = "deleteversion";  //删除版本

    public static final String BTNOK = "btnok";  //确定

    public static final String BAR_RESTARTTASK = "restarttask";  //重新启动
    public static final String BAR_STOPTASK = "stoptask";  //终止
    public static final String BAR_START = "start";  //启动
    public static final String BAR_DONE = "done";  //关闭
    public static final String BAR_UNDONE = "undone";  //反关闭

    /**
     * BTNCLOSE ("close") and BAR_DONE ("done") carry the same Chinese label but are different
     * keys.
     */
    public static final String BTNCLOSE = "close";  //关闭
    public static final String BTNSAVE = "save";  //保存
    /**
     * "deletetask" is all lower case, while GanttEventConst.DELETETASK is "deleteTask"; String
     * comparison is case sensitive, so the two never match.
     */
    public static final String BTNDELETE = "deletetask";  //删除
    /**
     * BTNSUBMIT and BAR_SUBMIT both hold "submit", so either matches the same key, and a switch on
     * strings cannot use both as case labels.
     */
    public static final String BTNSUBMIT = "submit";  //提交
    public static final String BTNCOPY = "tblcopy";  //复制
    /**
     * "tbldel" is also the value of GanttEventConst.TBLDEL.
     */
    public static final String BTNDEL = "tbldel";  //删除

    public static final String BAR_TASKNUMBER = "bar_tasknumber";  //任务编号
    public static final String BAR_POSITIONEDIT = "bar_positionedit";  //定位编辑
    public static final String BAR_SUBMIT = "submit";  //提交
    public static final String BAR_UNSUBMIT = "unsubmit";  //反提交
    public static final String BAR_AUDIT = "audit"; //审核
    public static final String BAR_UNAUDIT = "unaudit"; //反审核

    public static final String BAR_RELEASE = "release"; //下发
    public static final String BAR_UNRELEASE = "unrelease"; //撤销下达
    public static final String BAR_COMFIRM = "confirm"; //下达确认
    public static final String BAR_UNCOMFIRM = "unconfirm"; //反下达确认
    public static final String BAR_FASTDEFINED = "fastdefined";  //快速新增
    public static final String BAR_FASTDEFINEDWBS = "fastdefinedwbs";  //快速增WBS
    public static final String BAR_FASTDEFINEDTASK = "fastdefinedtask";  //快速增任务
    public static final String BAR_FASTDEFINEDMILEPOST = "fastdefinedmilepost";  //快速增里程碑
    public static final String BAR_FASTDEFINEDCOPY = "fastdefinedcopy";  //快速增复制
    /**
     * The value "bar_baseline" drops the "save" in the constant name.
     */
    public static final String BAR_SAVEBASELINE = "bar_baseline";  //保存基线

    public static final String BAR_SAVEDATA = "bar_savedata";  //保存

    public static final String BAR_DOCUMENTEDIT = "documentedit";  //底稿编辑
    public static final String ADDLINE_DOC = "addline_doc";  //新增任务
    public static final String DELLINE_DOC = "delline_doc";  //删除
    public static final String IMPORT_DOC = "import_doc";  //导入

    public static final String ADDLINE_PREV = "addline_prev";  //新增上一行
    public static final String DELLINE_PREV = "delline_prev";  //删除

    public static final String ADDLINE_NEXT = "addline_next";  //新增下一行
    public static final String DELLINE_NEXT = "delline_next";  //删除

    public static final String SELECT_ALL = "selectall";  //全选
    public static final String SELECT_GROUP = "selectgroup";  //全选本组
    public static final String CANCEL_ALL = "cancelall";  //全消
    public static final String CANCEL_GROUP = "cancelgroup";  //全消本组

    public static final String TO_DEMAND_LIST = "todemandlist";  //转需求单列表
    public static final String TO_PRODUCT_LIST = "toproductlist";  //转生产
    public static final String TO_PROJECTPURCH_LIST = "toprojectpurchlist";  //请购
    public static final String TO_REGISITDOC_LIST = "toregisitdoclist";  //立项单

    public static final String BAR_PROGRESSCALE = "bar_progresscale";  //完工百分比
    /**
     * BAR_REFRESH and BAR_PRINT hold the same strings as GanttEventConst.TBLREFRESH and
     * GanttEventConst.PRINT.
     */
    public static final String BAR_REFRESH = "tblrefresh";  //刷新
    public static final String BAR_PRINT = "print";  //打印

    /**
     * HSRSALLOCATION and BAR_HSRSALLOCATION differ only by the bar_ prefix, so they are two
     * separate keys.
     */
    public static final String HSRSALLOCATION = "hsrsallocation";  //人力资源分配
    public static final String BAR_HSRSALLOCATION = "bar_hsrsallocation";  //人力资源分配
    public static final String BAR_RESOURCECHECK = "bar_resourcecheck";  //资源检查

}
