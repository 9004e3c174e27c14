/*
 * Header field keys for a process-route rework form, held as string constants. Its
 * BASEPROCESSSEQQTY has the same value as ManufReworkConsts.MANF_BASEPROCESSSEQQTY.
 */
package kd.bd.mpdm.common.consts;

/**
 * Operation numbers are split into planned (srcprocessseq), maximum, target (srcoprno) and
 * on-screen (viewoprno) keys.
 */
public class ManuftechReworkConsts {

	// 表头_生产工艺清单
	public static final String ORDERID = "orderid";
	
	// 表头_工艺明细ID
	public static final String ORDERENTRYID = "orderentryid";
		
	// 表头_计划工序号
    public static final String SRCPROCESSSEQ = "srcprocessseq";
	
	// 表头_最大工序号
	public static final String MAXPROCESSSEQ = "maxprocessseq";
	
	// 表头_目标工序号
	public static final String SRCOPRNO = "srcoprno";
	
	// 表头_界面工序号
	public static final String VIEWOPRNO = "viewoprno";
	
	// 表头_工艺工序清单
	public static final String OPRENTRYENTITYINFO = "oprentryentityinfo";
	
	// 表头_是否手动插行
	public static final String ISHANDINSERT = "ishandinsert";
	
	// 表头_数量
    public static final String BASEPROCESSSEQQTY = "baseprocessseqqty";

}
