/*
 * Collects the string keys of a second report: its own key, header filter keys, hidden field keys,
 * quantity field keys and one set of keys to hide. Most header keys repeat the literal values of
 * RequestReportConsts, and this class adds the BCT begin/end pair and the ten quantity keys.
 * HIDE_FIELDS is filled by a static initializer at class load, so it holds all eleven entries
 * before first use.
 */
package kd.bd.mpdm.common.propmft.consts;

import java.util.HashSet;
import java.util.Set;

public final class WipReportConsts {

	public final static String MPDM_PROPWIPSEARCH = "mpdm_propwipsearch";

	/** 报表头部字段 **/
	public final static String HEAD_ORG = "head_org";
	public final static String HEAD_BIZTYPE = "head_biztype";
	public final static String HEAD_TRANSACT = "head_transact";
	/**
	 * BCT_BEGIN and BCT_END exist only in this class. The PBT and PET pairs below carry the same
	 * strings as in RequestReportConsts.
	 */
	public final static String BCT_BEGIN = "bctbegin";
	public final static String BCT_END = "bctend";
	public final static String PBT_BEGIN = "pbtbegin";
	public final static String PBT_END = "pbtend";
	public final static String PET_BEGIN = "petbegin";
	public final static String PET_END = "petend";
	public final static String HEAD_ORDER_FROM = "head_orderfrom";
	public final static String HEAD_ORDER_TO = "head_orderto";
	public final static String HEAD_PRODUCT_FROM = "head_productfrom";
	public final static String HEAD_PRODUCT_TO = "head_productto";
	public final static String HEAD_MATERIAL_FROM = "head_materialfrom";
	public final static String HEAD_MATERIAL_TO = "head_materialto";
	public final static String HEAD_PRODUCT_LINE = "head_productline";

	/**
	 * There is no bill-status key here. The four status keys match those in RequestReportConsts.
	 */
	public final static String HEAD_PLAN_STATUS = "head_planstatus";
	public final static String HEAD_BIZ_STATUS = "head_bizstatus";
	public final static String HEAD_TASK_STATUS = "head_taskstatus";
	public final static String HEAD_PICK_STATUS = "head_pickstatus";

	/** 隐藏字段 **/
	public final static String HIDE_ORG = "hide_org";
	public final static String HIDE_MATERIAL = "hide_material";
	public final static String HIDE_MODULE = "hide_module";
	public final static String HIDE_MEASURE_UNIT = "hide_measureunit";
	public final static String HIDE_BASE_UNIT = "hide_baseunit";
	public final static String HIDE_AUX_PROPERTY = "hide_auxproperty";

	/** 数量字段 **/
	public final static String STAND_QTY = "standqty";
	public final static String DEMAND_QTY = "demandqty";
	public final static String ACT_ISSUE_QTY = "actissueqty";
	/**
	 * SENT_QTY maps to sendingqty and USED_QTY maps to useqty, so these constant names differ from
	 * their values; go by the value when matching fields.
	 */
	public final static String SENT_QTY = "sendingqty";
	public final static String UNISSUE_QTY = "unissueqty";
	public final static String ALLOT_QTY = "allotqty";
	public final static String USED_QTY = "useqty";
	public final static String WIP_QTY = "wipqty";
	public final static String FEEDING_QTY = "feedingqty";
	public final static String REJECTED_QTY = "rejectedqty";

	/** 需隐藏的字段 **/
	public final static Set<String> HIDE_FIELDS = new HashSet<String>();
	static {
		// The members are the six HIDE_ constants and the five bare keys below. None of the
		// quantity keys are in the set.
		HIDE_FIELDS.add(HIDE_ORG);
		HIDE_FIELDS.add(HIDE_MATERIAL);
		HIDE_FIELDS.add(HIDE_MODULE);
		HIDE_FIELDS.add(HIDE_MEASURE_UNIT);
		HIDE_FIELDS.add(HIDE_BASE_UNIT);
		HIDE_FIELDS.add(HIDE_AUX_PROPERTY);
		HIDE_FIELDS.add("materialmodel");
		HIDE_FIELDS.add("biztype");
		HIDE_FIELDS.add("modulemodel");
		// This set hides the bare key baseunit, while RequestReportConsts hides baseunitp.
		// modulemodel appears only in this set.
		HIDE_FIELDS.add("baseunit");
		HIDE_FIELDS.add("auxproperty");
	}

}
