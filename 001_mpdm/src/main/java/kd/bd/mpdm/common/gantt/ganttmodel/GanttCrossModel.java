/*
 * Serializable settings for one bar in a style scheme: id, level, height, colour, shape, line
 * flag, label visibility and position, a limit value, and object and type codes.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 样式方案中的横道设置
 */
public class GanttCrossModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String crossId;
    /**
     * JobViewSchemConst gives a level as 100 minus the bar height, so height 30 gives level 70;
     * nothing here computes or checks that.
     */
    private int crossLevel;
    /**
     * The boxed Boolean and Integer fields stay null until set, so unchecked unboxing throws,
     * unlike the int fields, which default to 0.
     */
    private Boolean isline;
    private Boolean labelisshow;
    private Integer crossHeightVal;
    /**
     * Stored as a free string; nothing here checks it against GanttContentLocationEnum.
     */
    private String position;
    private int limitvalue;
    private String crossObj;
    private String crossObjType;
    private String crossType;
    private String crossColorVal;
    private String crossShap;

    public String getCrossId() {
        return crossId;
    }

    public void setCrossId(String crossId) {
        this.crossId = crossId;
    }

    public int getCrossLevel() {
        return crossLevel;
    }

    public void setCrossLevel(int crossLevel) {
        this.crossLevel = crossLevel;
    }

    public Boolean getIsline() {
        return isline;
    }

    public void setIsline(Boolean isline) {
        this.isline = isline;
    }

    public Boolean getLabelisshow() {
        return labelisshow;
    }

    public void setLabelisshow(Boolean labelisshow) {
        this.labelisshow = labelisshow;
    }

    public Integer getCrossHeightVal() {
        return crossHeightVal;
    }

    public void setCrossHeightVal(Integer crossHeightVal) {
        this.crossHeightVal = crossHeightVal;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getLimitvalue() {
        return limitvalue;
    }

    public void setLimitvalue(int limitvalue) {
        this.limitvalue = limitvalue;
    }

    public String getCrossObj() {
        return crossObj;
    }

    public void setCrossObj(String crossObj) {
        this.crossObj = crossObj;
    }

    public String getCrossObjType() {
        return crossObjType;
    }

    public void setCrossObjType(String crossObjType) {
        this.crossObjType = crossObjType;
    }

    public String getCrossType() {
        return crossType;
    }

    public void setCrossType(String crossType) {
        this.crossType = crossType;
    }

    public String getCrossColorVal() {
        return crossColorVal;
    }

    public void setCrossColorVal(String crossColorVal) {
        this.crossColorVal = crossColorVal;
    }

    public String getCrossShap() {
        return crossShap;
    }

    public void setCrossShap(String crossShap) {
        this.crossShap = crossShap;
    }
}
