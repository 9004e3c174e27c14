package kd.bd.mpdm.common.consts;

/**
 * 显示名称:Bom报告
 */
public class BomCompareConsts {

    /**
     * 实体Id
     */
    public final static String ENTITY_NAME = "mpdm_bomcompare";

    /**
     * 产品正版bom参照物料
     */
    public final static String PBMFTMATERIAL = "pbmftmaterial";

    /**
     * 产品副版bom参照物料
     */
    public final static String PAMFTMATERIAL = "pamftmaterial";

    /**
     * 产品正版BomU
     */
    public final static String PBBOM = "pbbom";

    /**
     * 产品副版BomU
     */
    public final static String PABOM = "pabom";

    /**
     * 参照数量
     */
    public final static String QTY = "qty";

    /**
     * 展开计算时间
     */
    public final static String EXPENDBOMTIME = "expendbomtime";

    /**
     * BOM展开配置
     */
    public final static String BOMEXPANDCONFIG = "bomexpandconfig";

    /**
     * 比较方式
     */
    public final static String COMPAREWAY = "compareway";
    
    /**
     * Bom比较结果展开层级
     */
    public final static String LEVEL = "level";
}
