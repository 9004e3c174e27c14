/*
 * Defines the one-letter operation type codes that SplitAndRestructConfig.getServiceList switches
 * on, plus three parallel arrays of default configuration entries.
 */
package kd.bd.mpdm.business.splitandrestruct.consts;

public class SplitAndRestructConsts {

	/** 存货重构 */
	public static final String POM_RESTRUCTURE_INVENT = "A";
	/** 产品重构 */
	public static final String POM_RESTRUCTURE_PRODUCT = "B";
	/** 可重构份分割 */
	public static final String POM_SEGMENTATION_PRODUCT = "C";
	/** 对外分割单 */
	public static final String POM_SEGMENTATION_OUT = "D";

	/** 剩余数创建 */
	public static final String REMAINING_QTY_CREATE = "Z";

	/**
	 * Keys, values and remarks are index-aligned, twenty entries each; for example index 0 pairs
	 * srcOrderEntityKey with pom_mftorder, and index 19 pairs splitAndRestructEntityKey with
	 * pom_segresbill.
	 */
	public static String[] DEFAULT_CONFIG_KEYS = {"srcOrderEntityKey","newOrderEntityKey","xOrderEntityKey","orderPushRuleId",
			"orderToOrderRuleId",
			"srcStockEntityKey","newStockEntityKey","xStockEntityKey","stockPushRuleId",
			"srcTechEntityKey","newTechEntityKey","techPushRuleId",
			"splitAndRestructApplyEntityKey","manuInBillEntityKey","manuInBillPushRuleId","returnOrderEntityKey","returnOrderPushRuleId","proorOrderEntityKey","proorOrderPushRuleId",
			"splitAndRestructEntityKey"};

	/**
	 * Adding or removing an entry here needs the same change at the same position in the key and
	 * remark arrays, or every later pair shifts.
	 */
	public static String[] DEFAULT_CONFIG_VALUES = {"pom_mftorder","","pom_xmftorder","",
			"",
			"pom_mftstock","","pom_xmftstock","",
			"sfc_manftech","","",
			"pom_restructurbill","im_mdc_mftmanuinbill","","im_mdc_mftreturnorder","","im_mdc_mftproorder","",
			"pom_segresbill"};

	public static String[] DEFAULT_CONFIG_REMARKS = {"","","","",
			"",
			"","","","",
			"","","",
			"","","","","","","",
			""};
}
