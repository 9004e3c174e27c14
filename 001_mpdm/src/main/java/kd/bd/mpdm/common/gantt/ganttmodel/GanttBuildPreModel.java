/*
 * Serializable parameter bag filled before a Gantt build. It carries page and request ids, the
 * time-scale unit and zoom, the global time window, the to-do and expand switches and the bar
 * style for empty bars.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 甘特图构建前的参数：页面、请求、刻度单位与缩放、全局时间、待排与展开状态、空横道
 */
public class GanttBuildPreModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageId;
    private String requestId;
    private String cellUnitType;
    /**
     * Zoom is held as text here, while the default in GanttDefaultDataConst is the BigDecimal 1.
     */
    private String scale;
    /**
     * Primitive flags default to false, so the to-do area is hidden and rows are collapsed unless
     * they are set.
     */
    private boolean toDoShow;
    private boolean isExpand;
    private GanttCrossModel emptyBarCrossModel;
    /**
     * Boxed Long, so null means no bound has been set; unboxing it unchecked throws
     * NullPointerException.
     */
    private Long globalStartTime;
    private Long globalEndTime;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getCellUnitType() {
        return cellUnitType;
    }

    public void setCellUnitType(String cellUnitType) {
        this.cellUnitType = cellUnitType;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public boolean getToDoShow() {
        return toDoShow;
    }

    public void setToDoShow(boolean toDoShow) {
        this.toDoShow = toDoShow;
    }

    public boolean getIsExpand() {
        return isExpand;
    }

    public void setIsExpand(boolean isExpand) {
        this.isExpand = isExpand;
    }

    public GanttCrossModel getEmptyBarCrossModel() {
        return emptyBarCrossModel;
    }

    public void setEmptyBarCrossModel(GanttCrossModel emptyBarCrossModel) {
        this.emptyBarCrossModel = emptyBarCrossModel;
    }

    public Long getGlobalStartTime() {
        return globalStartTime;
    }

    public void setGlobalStartTime(Long globalStartTime) {
        this.globalStartTime = globalStartTime;
    }

    public Long getGlobalEndTime() {
        return globalEndTime;
    }

    public void setGlobalEndTime(Long globalEndTime) {
        this.globalEndTime = globalEndTime;
    }
}
