/*
 * Permission codes for the manufacturing applications and their operations, held as opaque
 * strings. The APP_ constants identify applications, and the ITEM_ constants identify permission
 * items such as backflush, plan confirm and date changes.
 */
package kd.bd.mpdm.common.consts;

import kd.bos.consts.PermItemConst;

/**
 * Implements the platform's PermItemConst type, so these codes sit alongside that interface's own
 * members.
 */
public class MmcPermItemConst implements PermItemConst{
    /**
     * APP_ values are used exactly as written; nothing here parses or derives them.
     */
    public static String APP_IM = "=9Q86DR2P+Q";
    public static String APP_MPDM = "0LLHT82=SREB";
    public static String APP_POM = "064+TL0DU6T9";
    public static String APP_SFC = "0MBBHXN52LR4";
    public static String APP_PROP = "4+6BUQ6OXI8F";
    public static String APP_OM = "1/OY+A2+47UY";
    public static String APP_FMM = "064+L=UVGI9P";

    /**
     * Backflush, undo backflush and update backflush each have their own item.
     */
    public static String ITEM_BACK_FLUSH = "14+CWUFOKFV4";
    public static String ITEM_UN_BACK_FLUSH = "14+CYGHJI37K";
    public static String ITEM_UPDATE_BACK_FLUSH = "2QV2//ESG37R";

    public static String ITEM_SET_DEFAULT = "398/=IMKYN7T";
    public static String ITEM_MRP_CPS = "4VXM2AG253ML";
    public static String ITEM_PLAN_CONFIRM = "1UHAK0NG0LKB";

    //修改传递时间
    public static String ITEM_MOD_TRANSMIT_TIME = "1L8T1C7+B+H=";
    //修改关闭时间
    public static String ITEM_MOD_CLOSE_TIME = "1L8T2ZCZG35E";
    //修改记账日期
    public static String ITEM_MOD_BOOK_DATE_POM = "2C4T9JC+7952";
    /**
     * Book-date change for OM, kept separate from the POM item under the same heading.
     */
    public static String ITEM_MOD_BOOK_DATE_OM = "2C4TDG3F+IVT";

    //制造信息中生成
    public static String ITEM_GENERATE = "13X65LZQ=RM/";
}
