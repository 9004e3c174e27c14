/*
 * Field keys of the material-shortage replenishment analysis report, whose form id is
 * MPDM_KITTINGANALYSISRPT. The keys cover header fields, parent-item fields of the demand line
 * (mostly prefixed "e_"), and child-item supply figures such as supply, shortage, stock-covered
 * and in-transit quantities. PLANOPNUMBER and HEAD_DIMENSION hold the same strings as the
 * constants of those names in KittingAnalysisconConsts, so both classes name these fields
 * identically.
 */
package kd.bd.mpdm.common.kitting.consts;

/**
 * 缺料补货清单分析表consts
 *
 */
public class KittingAnalysisRptConsts {

    public static final String MPDM_KITTINGANALYSISRPT = "mpdm_kittinganalysisrpt";  // 缺料补货清单分析
    //单据头
    public static final String PLANOPNUMBER = "planopnumber";                       //方案号
    public static final String ORDERBILLTYPE = "orderbilltype";                     //需求单据类型
    public static final String PRIORITY = "priority";                               //优先级

    // 父项信息
    public static final String E_BILLNO = "e_billno";                               //父项单据
    /**
     * E_BILLID and E_BILLENTRYID hold the parent document id and its line id, next to the document
     * number in E_BILLNO.
     */
    public static final String E_BILLID = "e_billid";                               //父项ID
    public static final String E_BILLENTRYID = "e_billentryid";                     //父项行ID
    public static final String MATERIELNAME = "materielname";                       //产品名称
    public static final String E_UNIT = "e_unit";                                   //计量单位
    public static final String E_CPSQTY = "e_cpsqty";                               //父项需求数量

    // 子项信息

    public static final String SUPPLYQTY = "supplyqty";                             //供料数量
    public static final String SHORTAGEQTY = "shortageqty";                         //缺料数量
    public static final String INVENTORYSUPPLYQTY = "inventorysupplyqty";           //库存保障数量
    public static final String INTRANSITQTY = "intransitqty";                       //最新供料在途
    public static final String LATESTSUPPLYDATE = "latestsupplydate";               //最新供料日期
    public static final String ISEXSITKEYPART = "isexsitkeypart";                   //是否缺套件
    public static final String E_MATERIAL = "e_material";
    public static final String E_CONFIGUREDCODE = "e_configuredcode";               //配置代码
    public static final String E_TRACKNUMBER = "e_tracknumber";                     //跟踪号
    public static final String E_AUXPTY = "e_auxpty";                               //辅助属性
    public static final String HEAD_DIMENSION = "head_dimension";                   //分录新增分析维度
}
