/*
 * Holds the settings of one Gantt chart view scheme, on top of the page settings it inherits from
 * GanttPageShowModel: scheme identity, the overall time window, cross-bar settings keyed by string
 * in insertion order, and display options with defaults. Most members are plain accessors.
 * setStart and setEnd do not simply assign; they widen the window, treat 0 as unset, and keep the
 * earliest start and latest end passed in, so calling them once per task collects the overall
 * range. changeStart and changeEnd overwrite directly when the window must shrink or reset.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 甘特图视图方案
 * 
 */
@SuppressWarnings("serial")
public class GanttViewSchemModel extends GanttPageShowModel implements Serializable {
	private static final long serialVersionUID = -2640351282240445237L;
	
	private String viewID;
	private String viewNumber = "";
	private String viewName = "";
	private String shcemPlugin = "";
	private Long start = 0L;// 开始时间
	private Long end = 0L;// 结束时间
	/**
	 * Insertion-ordered, so iteration follows the order entries were put in; the getter returns
	 * this live map typed as Map.
	 */
	private LinkedHashMap<String, GanttCrossModel> corssSet = new LinkedHashMap<>();
	private GanttOtherModel otherSet = null;
	private Boolean todoShow = false;// 待办显示
	private Boolean summaryShow = false;// 生产小结显示
	/**
	 * The default name is a localized resource string, looked up each time an instance is created.
	 */
	private String ganttName = ResManager.loadKDString("名称", "GanttViewSchemModel_0", "bd-mpdm-common");
	private int ganttNums = 1;
	private int dropTargetType = 1;
	private String highlightColor = "blue";
	private GanttHolidayModel holiday;
	private List<GanttYLinesModel> yLinesList;
	private int timelineFillType = 1;// 时间线撑满甘特图区域 0:自适应高度；1：填满高度
	private String initTableWidthFlag = "config";// 初始化表格宽度配置项

	/**
	 * Starts at -1L, unlike start and end, which use 0L as their unset value.
	 */
	private Long rankStart = -1L;
	private Boolean isIndexMode = false;//是否索引模式，默认为false

	private Integer isLineShowType = 1;//联动条形图显示 1、全部 2、仅关联 3、不显示(删除)
	private Boolean isPrintModeShow = false;

	public List<GanttYLinesModel> getyLinesList() {
		return yLinesList;
	}

	public void setyLinesList(List<GanttYLinesModel> yLinesList) {
		this.yLinesList = yLinesList;
	}

	public GanttHolidayModel getHoliday() {
		return holiday;
	}

	public void setHoliday(GanttHolidayModel holiday) {
		this.holiday = holiday;
	}

	public String getHighlightColor() {
		return highlightColor;
	}

	public void setHighlightColor(String highlightColor) {
		this.highlightColor = highlightColor;
	}

	public String getViewID() {
		return viewID;
	}

	public void setViewID(String viewID) {
		this.viewID = viewID;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public Map<String, GanttCrossModel> getCorssSet() {
		return corssSet;
	}

	public void setCorssSet(LinkedHashMap<String, GanttCrossModel> corssSet) {
		this.corssSet = corssSet;
	}

	public String getViewNumber() {
		return viewNumber;
	}

	public void setViewNumber(String viewNumber) {
		this.viewNumber = viewNumber;
	}

	public String getShcemPlugin() {
		return shcemPlugin;
	}

	public void setShcemPlugin(String shcemPlugin) {
		this.shcemPlugin = shcemPlugin;
	}

	public Long getStart() {
		return start;
	}

	public void setStart(Long start) {
		// A 0 argument is ignored, a 0 current value takes any nonzero argument, and otherwise the
		// smaller value is kept. From 0, calls with 500, 300, 0 and 400 leave 500, then 300, 300
		// and 300. A null argument throws when unboxed.
		if(Long.compare(0L, start)!=0) {
			if(this.start.longValue()==0L) {
				this.start = start;
			}else if(Long.compare(this.start, start) >0){
				this.start = start;
			}
		}
	}
	
	/**
	 * Overwrites without the minimum rule, so it can move the start later or set it back to 0.
	 */
	public void changeStart(Long start) {
		this.start = start;
	}

	public Long getEnd() {
		return end;
	}

	public void setEnd(Long end) {
		// Mirrors setStart but keeps the larger value. From 0, calls with 200, 500 and 300 leave
		// 200, then 500 and 500. A 0 argument is ignored, and a null one throws when unboxed.
		if(Long.compare(0L, end)!=0) {
			if(this.end.longValue()==0L) {
				this.end = end;
			}else if(Long.compare(this.end, end) <0){
				this.end = end;
			}
		}
	}

	/**
	 * Overwrites without the maximum rule, the only way to pull the end earlier.
	 */
	public void changeEnd(Long end) {
		this.end = end;
	}

	public GanttOtherModel getOtherSet() {
		return otherSet;
	}

	public void setOtherSet(GanttOtherModel otherSet) {
		this.otherSet = otherSet;
	}

	public Boolean getTodoShow() {
		return todoShow;
	}

	public void setTodoShow(Boolean todoShow) {
		this.todoShow = todoShow;
	}

	public Boolean getSummaryShow() {
		return summaryShow;
	}

	public void setSummaryShow(Boolean summaryShow) {
		this.summaryShow = summaryShow;
	}

	public String getGanttName() {
		return ganttName;
	}

	public void setGanttName(String ganttName) {
		this.ganttName = ganttName;
	}

	public int getGanttNums() {
		return ganttNums;
	}

	public void setGanttNums(int ganttNums) {
		this.ganttNums = ganttNums;
	}

	public int getDropTargetType() {
		return dropTargetType;
	}

	public void setDropTargetType(int dropTargetType) {
		this.dropTargetType = dropTargetType;
	}

	public int getTimelineFillType() {
		return timelineFillType;
	}

	public void setTimelineFillType(int timelineFillType) {
		this.timelineFillType = timelineFillType;
	}

	public String getInitTableWidthFlag() {
		return initTableWidthFlag;
	}

	public void setInitTableWidthFlag(String initTableWidthFlag) {
		this.initTableWidthFlag = initTableWidthFlag;
	}

	public Long getRankStart() {
		return rankStart;
	}

	public void setRankStart(Long rankStart) {
		this.rankStart = rankStart;
	}

	public Boolean getIsIndexMode() {
		return isIndexMode;
	}

	public void setIsIndexMode(Boolean indexMode) {
		isIndexMode = indexMode;
	}

	public Integer getIsLineShowType() {
		return isLineShowType;
	}

	public void setIsLineShowType(Integer isLineShowType) {
		this.isLineShowType = isLineShowType;
	}

	public Boolean getIsPrintModeShow() {
		return isPrintModeShow;
	}

	/**
	 * Writes the field read by getIsPrintModeShow; the setter name has no "Is".
	 */
	public void setPrintModeShow(Boolean printModeShow) {
		isPrintModeShow = printModeShow;
	}
}
