package kd.bd.mpdm.common.gantt.consts;

import java.math.BigDecimal;

/**
 * 甘特图默认值
 */
public class GanttDefaultDataConst {

    /**
     * 默认缩放比例（100%）
     */
    public static final BigDecimal SHOW_SCALE = BigDecimal.ONE;
}
