/*
 * Holds the string keys for the kitting (material shortage) analysis report: its form key, the
 * keys of its header filter fields, the keys of its result row fields and the values of its query
 * dimension. The class is final and only declares static final String constants, so it keeps no
 * state.
 */
package kd.bd.mpdm.report.kitting.consts;

public final class KittingRptConsts {
    
    //缺料分析表
    public static final String MPDM_KITTING_ANALYSIS = "mpdm_kittinganalysis";
    
    /**
     * 缺料分析表表头过滤字段
     */
    public static final String HEAD_ORG = "head_org";                        // 组织
    public static final String HEAD_CPS_NUMBER = "head_cps_number";          // 需求单号
    public static final String HEAD_MATERIAL = "head_material";              // 物料
    /**
     * The two date-range keys have no "head_" prefix, unlike the other header filter keys, so they
     * must be used exactly as written.
     */
    public static final String HEAD_TIME_BEGIN = "timebegin";                // 需求日期（开始）
    public static final String HEAD_TIME_END = "timeend";                    // 需求日期（结束）
    /**
     * The value of this header field is compared against the DIMENSION_ strings below.
     */
    public static final String HEAD_DIMENSION = "head_dimension";            // 查询维度
    public static final String PLANOPNUMBERID = "planopnumberid";
    public static final String FIELD_MATERIAL = "material";                  // 物料
    public static final String FIELD_MATERIAL_NAME = "materialname";          // 物料名称
    public static final String FIELD_MATERIAL_MODEL = "materialmodel";        // 型号
    public static final String FIELD_UNIT = "unit";                          // 单位
    public static final String FIELD_CONFIGUREDCODE = "configuredcode";
    public static final String FIELD_TRACKNUMBER = "tracknumber";            // 追踪号
    public static final String FIELD_AUXPROPERTY = "auxproperty";            // 辅助属性
    public static final String FIELD_INVQTY = "invqty";
    public static final String FIELD_WAYQTY = "wayqty";                      // 在途量
    public static final String FIELD_TOTALTYPE = "totaltype";
    public static final String FIELD_TOTALQTY = "totalqty";

    /**
     * Each DIMENSION_ value is the same string as the FIELD_ constant of the same name, so a
     * dimension value also works as a row field key.
     */
    public static final String DIMENSION_MATERIAL = "material";               // 物料
    public static final String DIMENSION_AUXPROPERTY = "auxproperty";         // 辅助属性
    public static final String DIMENSION_CONFIGUREDCODE = "configuredcode";
    public static final String DIMENSION_TRACKNUMBER = "tracknumber";         // 追踪号
}
