/*
 * Operation key strings for manufacturing order forms: bill lifecycle operations (new, draft,
 * save, submit, audit, disable and their reversals), entry-row editing, order change and
 * replacement buttons, and per-row status transitions. Each reversing operation repeats its
 * forward key with an "un" prefix, as in row_release and row_unrelease. The string value, not the
 * constant name, is the key, so OP_DELETELINE carries "deleteentry". The class has no state and no
 * instances; callers only read its static fields.
 */
package kd.bd.mpdm.common.mftorder.consts;

/**
 * 操作标识常量
 */
public class OperationKeyConsts {
	
	/**
	 * 新增
	 */
	public static final String OP_NEW 	= "new";
	/**
	 * 暂存
	 */
	public static final String OP_DRAFT = "draft";
	/**
	 * 保存
	 */
	public static final String OP_SAVE 	= "save";
	/**
	 * 删除
	 */
	public static final String OP_DELETE 	= "delete";
	/**
	 * 提交
	 */
	public static final String OP_SUBMIT 	= "submit";
	/**
	 * 撤销
	 */
	public static final String OP_UNSUBMIT  = "unsubmit";
	/**
	 * 审核
	 */
	public static final String OP_AUDIT 	= "audit";
	/**
	 * 反审核
	 */
	public static final String OP_UNAUDIT   = "unaudit";
	/**
	 * 禁用
	 */
	public static final String OP_DISABLE   = "disable";
	/**
	 * 启用
	 */
	public static final String OP_ENABLE    = "enable";
	/**
	 * 制单
	 */
	public static final String OP_DRAW      = "draw";
	/**
	 * 行删除
	 */
	public static final String OP_DELETELINE= "deleteentry";
	/**
	 * 新增一行
	 */
	public static final String OP_NEWENTRY  = "newentry";
	/**
	 * 复制行
	 */
	public static final String OP_COPYENTRYROW = "copyentryrow";
	/**
	 * 追踪变化
	 */
	public static final String OP_TRACKORDER  = "trackorder";
	/**
	 * 订单变更
	 */
	public static final String OP_CHANGE = "change";
	/**
	 * 替换设置
	 */
	public static final String OP_REPLACESETBTN = "replacesetbtn";
	/**
	 * 替换删除
	 */
	public static final String OP_REPLACEDELBTN = "replacedelbtn";

	/**
	 * 行取消
	 */
	public static final String OP_ROW_CANCEL    = "row_cancel";
	/**
	 * 行反取消
	 */
	public static final String OP_ROW_UNCANCEL    = "row_uncancel";
	/**
	 * 行确认
	 */
	public static final String OP_ROW_CONFIRM    = "row_confirm";
	/**
	 * 行下达
	 */
	public static final String OP_ROW_RELEASE    = "row_release";
	/**
	 * 行开工
	 */
	public static final String OP_ROW_START    = "row_start";
	/**
	 * 行完工
	 */
	public static final String OP_ROW_FINISH    = "row_finish";
	/**
	 * 行关闭
	 */
	public static final String OP_ROW_CLOSED    = "row_closed";
	/**
	 * 行反确认
	 */
	public static final String OP_ROW_UNCONFIRM    = "row_unconfirm";
	/**
	 * 行反下达
	 */
	public static final String OP_ROW_UNRELEASE   = "row_unrelease";
	/**
	 * 行反开工
	 */
	public static final String OP_ROW_UNSTART    = "row_unstart";
	/**
	 * 行反完工
	 */
	public static final String OP_ROW_UNFINISH    = "row_unfinish";
	/**
	 * 反计划
	 */
	public static final String OP_ROW_UNPLAN    = "row_unplan";


    /**
     * Private so the class cannot be instantiated; every member is a static constant.
     */
    private OperationKeyConsts() {
    }

}
