/*
 * Holds the string keys of one report in one place: the report's own key, the filter keys in its
 * header, the hidden field keys, and three sets of field keys. The sets are HashSets that static
 * initializers fill when the class loads, so they are complete before any code reads them.
 * Iterating them gives no fixed order.
 */
package kd.bd.mpdm.common.propmft.consts;

import java.util.HashSet;
import java.util.Set;

public final class RequestReportConsts {

	public final static String MPDM_PROPREQDETAIL = "mpdm_propreqdetail";

	/** 报表头部字段 **/
	public final static String HEAD_ORG = "head_org";
	public final static String HEAD_BIZTYPE = "head_biztype";
	public final static String HEAD_TRANSACT = "head_transact";
	/**
	 * The keys come in begin/end pairs, PBT and PET. Their strings equal those of the same-named
	 * constants in WipReportConsts, so the two reports' header keys match only while both classes
	 * are edited together.
	 */
	public final static String PBT_BEGIN = "pbtbegin";
	public final static String PBT_END = "pbtend";
	public final static String PET_BEGIN = "petbegin";
	public final static String PET_END = "petend";
	public final static String HEAD_PRODUCE_DEPT = "head_producedept";
	public final static String HEAD_ORDER_FROM = "head_orderfrom";
	public final static String HEAD_ORDER_TO = "head_orderto";
	public final static String HEAD_PRODUCT_FROM = "head_productfrom";
	public final static String HEAD_PRODUCT_TO = "head_productto";
	public final static String HEAD_MATERIAL_FROM = "head_materialfrom";
	public final static String HEAD_MATERIAL_TO = "head_materialto";
	public final static String HEAD_PRODUCT_LINE = "head_productline";

	/**
	 * These are the status filter keys. HEAD_BILL_STATUS has no counterpart in WipReportConsts,
	 * while the other four carry the same strings there.
	 */
	public final static String HEAD_BILL_STATUS = "head_billstatus";
	public final static String HEAD_PLAN_STATUS = "head_planstatus";
	public final static String HEAD_BIZ_STATUS = "head_bizstatus";
	public final static String HEAD_TASK_STATUS = "head_taskstatus";
	public final static String HEAD_PICK_STATUS = "head_pickstatus";
	/**
	 * The key is spelled head_dispalycol, and any lookup must use that exact spelling to match.
	 */
	public final static String HEAD_DISPALY_COL = "head_dispalycol";

	/** 隐藏字段 **/
	public final static String HIDE_ORG = "hide_org";
	public final static String HIDE_MATERIAL = "hide_material";
	public final static String HIDE_MEASUREUNITP = "hide_measureunitp";
	public final static String HIDE_BASEUNITP = "hide_baseunitp";
	public final static String HIDE_ASSISTUNITP = "hide_assistunitp";
	public final static String HIDE_AUX_PROPERTY = "hide_auxproperty";
	public final static String HIDE_MODULE = "hide_module";
	public final static String HIDE_MEASURE_UNIT = "hide_measureunit";
	public final static String HIDE_BASE_UNIT = "hide_baseunit";

	/** 需隐藏的字段 **/
	public final static Set<String> HIDE_FIELDS = new HashSet<String>();
	static {
		// Each HIDE_ constant above is added one by one, so a new HIDE_ constant stays out of the
		// set until a line for it is added here.
		HIDE_FIELDS.add(HIDE_ORG);
		HIDE_FIELDS.add(HIDE_MATERIAL);
		HIDE_FIELDS.add(HIDE_MEASUREUNITP);
		HIDE_FIELDS.add(HIDE_BASEUNITP);
		HIDE_FIELDS.add(HIDE_ASSISTUNITP);
		HIDE_FIELDS.add(HIDE_AUX_PROPERTY);
		HIDE_FIELDS.add(HIDE_MODULE);
		HIDE_FIELDS.add(HIDE_MEASURE_UNIT);
		HIDE_FIELDS.add(HIDE_BASE_UNIT);
		// The bare keys without the hide_ prefix follow. baseunitp and auxproperty appear both
		// bare and with the hide_ prefix; these are distinct strings, and both forms are members.
		HIDE_FIELDS.add("producedept");
		HIDE_FIELDS.add("materialmodel");
		HIDE_FIELDS.add("baseunitp");
		HIDE_FIELDS.add("baseqty");
		HIDE_FIELDS.add("assistqty");
		HIDE_FIELDS.add("auxproperty");
		HIDE_FIELDS.add("biztype");
		HIDE_FIELDS.add("transactionname");
		HIDE_FIELDS.add("remark");
		HIDE_FIELDS.add("planbillno");
		HIDE_FIELDS.add("demandbill");
		HIDE_FIELDS.add("demandrow");
	}

	/** 需变更的字段1 **/
	public final static Set<String> NEED_MODIFY_FIELDS = new HashSet<String>();
	static {
		// These literals equal STAND_QTY, DEMAND_QTY and ACT_ISSUE_QTY in WipReportConsts but are
		// not tied to those constants, so a change there does not reach this set.
		NEED_MODIFY_FIELDS.add("standqty");
		NEED_MODIFY_FIELDS.add("demandqty");
		NEED_MODIFY_FIELDS.add("actissueqty");
	}
	/** 需变更的字段2 **/
	public final static Set<String> NEED_MODIFY_FIELDS_2 = new HashSet<String>();
	static {
		// This set is separate from NEED_MODIFY_FIELDS: completerate and issuerate belong to this
		// one only, and a key in neither set belongs to no group.
		NEED_MODIFY_FIELDS_2.add("completerate");
		NEED_MODIFY_FIELDS_2.add("issuerate");
	}

}
