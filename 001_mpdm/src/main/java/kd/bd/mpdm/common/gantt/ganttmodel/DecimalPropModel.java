/*
 * Carries a numeric field's display precision and whether trailing zeros are hidden; the
 * constructor sets both together.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 数值字段的精度与是否隐藏末尾的零
 */
public class DecimalPropModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Number of decimal places to show; for example, scale 2 with noDisplayScaleZero true would
     * present 1.50 as 1.5.
     */
    private int scale;
    private boolean noDisplayScaleZero;

    public DecimalPropModel(int scale, boolean noDisplayScaleZero) {
        this.scale = scale;
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean getNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }
}
