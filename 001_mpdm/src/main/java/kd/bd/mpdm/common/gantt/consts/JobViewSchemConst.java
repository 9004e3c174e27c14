package kd.bd.mpdm.common.gantt.consts;

/**
 * 样式方案常量
 */
public class JobViewSchemConst {

    /**
     * 横道最大高度，横道层级 = 最大高度 - 横道高度
     */
    public static final Integer MAX_CROSS_HEIGHT = 100;
}
