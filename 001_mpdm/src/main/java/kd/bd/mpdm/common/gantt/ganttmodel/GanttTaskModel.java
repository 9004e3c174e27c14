/*
 * Holds one bar on a Gantt chart, either a task or a task group, for moving between server code
 * and the chart: its ids, time span, label texts, display and drag flags, links to other tasks,
 * right-click menus and description icons. Nearly every member is a plain getter or setter, and
 * the fields keep their declared defaults until set. setCrossValue sets the small-bar data in one
 * step and derives crossLevel from the shared maximum height constant. clone gives a shallow copy.
 * equals and hashCode compare the same field set, which includes row positions and display flags.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.consts.JobViewSchemConst;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GanttTaskModel implements Cloneable, Serializable {
    /**
     * Fixed serial id, so serialized instances stay readable while the field layout stays
     * compatible; changing it makes stored or transmitted copies fail to deserialize.
     */
    private static final long serialVersionUID = -2354066760096610694L;
    /**
     * Static, so it is not part of the serialized state; used only when clone fails.
     */
    private static Log logger = LogFactory.getLog(GanttTaskModel.class);

    private String groupId;//任务组ID
    private String taskId;//任务Id

    private String objId;//实体标识
    private String parentObjId;//父实体标识

    private String taskEntryId; //任务分录内容ID
    private String crossId;//穿插ID

    private String crossObj;//穿插实体标识
    private String crossType;

    /**
     * Starts as an empty list so getTaskLink is non-null on a default-built object, but the setter
     * and the constructors store whatever reference is passed, null included.
     */
    private List<GanttLinkTaskModel> taskLink = new ArrayList<>();//任务链接

    /**
     * The start and end times default to 0L rather than null, so unboxing them is safe until a
     * caller sets null.
     */
    private Long startDate = 0L;//任务组开始时间
    private Long endDate = 0L;//任务组结束时间

    private String desc = "";//任务组名称|条形图描述
    private String title = "";//任务描述

    private String innerDesc = "";//任务组内部也的任务描述

    private boolean draggable = true;//任务是否可拖拽
    private boolean adjustable = true;//任务调整开始计划时间功能

    private String groupToField = "";//分组字段
    private String starttimeToField = "";//甘特起始时间字段
    private String endtimeToField = ""; //甘特结束时间字段

    private String metaKey = "";//标准分组实体标识
    private String barColor;//条形图背景色
    /**
     * Row counters start differently: curRow at 1 and realRow at 0, so code that compares them
     * must allow for that offset.
     */
    private int curRow = 1;
    private int realRow = 0;// 实际行号

    /**
     * Group-wide span bounds, both 0L until set; nothing in this class computes them from
     * startDate or endDate.
     */
    private Long maxeEndDate = 0L;
    private Long minStartDate = 0L;//分组最小开始时间

    /**
     * A boxed Boolean that stays null until set, unlike the primitive leftLabelIsShow, so callers
     * that unbox it must handle null.
     */
    private Boolean labelIsShow;
    private String ganttType = "pageData";// 数据来源，默认从特性分析数据源来，ganttchartData :甘特图数据源

    /**
     * Defaults to 0 and takes part in equals, so two copies of one task at different list
     * positions are not equal.
     */
    private int taskListIndex;
    private String highlightType;// 高亮类型
    private String highlightColor;// 高亮颜色

    private int crossHeightVal;// 小条形图高度
    /**
     * Normally written by setCrossValue as the maximum height minus crossHeightVal; setCrossLevel
     * overwrites it with no link to the height.
     */
    private int crossLevel;// 小条形图层级，由最大高度减去小条形图高度来确定

    private boolean isLine;// 小条形图的拖动只支持左右移动时，是否显示为一根线

    private String crossObjName;
    private String position;

    private boolean isDashedBar;
    private Long dashedStartDate;
    private Long dashedEndDate;

    private String dataModelType;
    /**
     * Created with capacity 16 and, like descIconList, replaced by reference in its setter, so a
     * list passed in is shared with the caller.
     */
    private List<GanttEnumModel> menus = new ArrayList<GanttEnumModel>(16);// 任务组的右键菜单

    private List<GanttIconModel> descIconList = new ArrayList<GanttIconModel>(16);//自定义条形图描述的icon

    private boolean leftDrag = true;//任务是否左侧可拖动拉伸
    private boolean showPercent = false;//是否显示百分比
    /**
     * Null by default, unlike startDate and endDate, so readers must null-check before unboxing.
     */
    private Long planDateTimeStamp;//计划效期时间戳
    private boolean subcross = false;//是否开启分割模式

    private boolean leftLine = true;//分组是否左侧显示准线
    private boolean rightLine = true;//分组是否右侧显示准线

    private String taskSubEntryId;//任务子实体ID

    private String leftDesc = "";//左侧标签文本

    /**
     * Primitive flag, false by default; its accessor pair is getIsHide and setIsHide rather than
     * the isX form.
     */
    private boolean isHide = false;//有子分组时，子分组数据显隐

    private boolean leftLabelIsShow = false;//是否显示左侧标签

    private String rightDesc = "";//右侧标签文本
    private String botDesc = "";//底下标签文本

    public String getBarColor() {
        return barColor;
    }

    public void setBarColor(String barColor) {
        this.barColor = barColor;
    }

    public String getMetaKey() {
        return metaKey;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

    public String getGroupToField() {
        return groupToField;
    }

    public void setGroupToField(String groupToField) {
        this.groupToField = groupToField;
    }

    public String getStarttimeToField() {
        return starttimeToField;
    }

    public void setStarttimeToField(String starttimeToField) {
        this.starttimeToField = starttimeToField;
    }

    public String getEndtimeToField() {
        return endtimeToField;
    }

    public void setEndtimeToField(String endtimeToField) {
        this.endtimeToField = endtimeToField;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getCrossId() {
        return crossId;
    }

    public void setCrossId(String crossId) {
        this.crossId = crossId;
    }

    public String getCrossObj() {
        return crossObj;
    }

    public void setCrossObj(String crossObj) {
        this.crossObj = crossObj;
    }

    public String getCrossType() {
        return crossType;
    }

    public void setCrossType(String crossType) {
        this.crossType = crossType;
    }

    public List<GanttLinkTaskModel> getTaskLink() {
        // Returns the live list, so adding to it changes this model and any clone that shares it.
        return taskLink;
    }

    public void setTaskLink(List<GanttLinkTaskModel> taskLink) {
        this.taskLink = taskLink;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAdjustable() {
        return adjustable;
    }

    public void setAdjustable(boolean adjustable) {
        this.adjustable = adjustable;
    }

    public String getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(String taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public int getCurRow() {
        return curRow;
    }

    public void setCurRow(int curRow) {
        this.curRow = curRow;
    }

    public Long getMaxeEndDate() {
        return maxeEndDate;
    }

    public void setMaxeEndDate(Long maxeEndDate) {
        this.maxeEndDate = maxeEndDate;
    }

    public Boolean getLabelIsShow() {
        return labelIsShow;
    }

    public void setLabelIsShow(Boolean labelIsShow) {
        this.labelIsShow = labelIsShow;
    }

    public String getGanttType() {
        return ganttType;
    }

    public void setGanttType(String ganttType) {
        this.ganttType = ganttType;
    }

    public int getTaskListIndex() {
        return taskListIndex;
    }

    public void setTaskListIndex(int taskListIndex) {
        this.taskListIndex = taskListIndex;
    }

    public int getRealRow() {
        return realRow;
    }

    public void setRealRow(int realRow) {
        this.realRow = realRow;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getParentObjId() {
        return parentObjId;
    }

    public void setParentObjId(String parentObjId) {
        this.parentObjId = parentObjId;
    }

    public List<GanttEnumModel> getMenus() {
        return menus;
    }

    public void setMenus(List<GanttEnumModel> menus) {
        this.menus = menus;
    }

    public String getHighlightType() {
        return highlightType;
    }

    /**
     * The only setter for highlightType; there is no other way to set that field.
     */
    public void setHighightType(String highlightType) {
        this.highlightType = highlightType;
    }

    public int getCrossHeightVal() {
        return crossHeightVal;
    }

    public void setCrossHeightVal(int crossHeightVal) {
        this.crossHeightVal = crossHeightVal;
    }

    public int getCrossLevel() {
        return crossLevel;
    }

    public void setCrossLevel(int crossLevel) {
        this.crossLevel = crossLevel;
    }

    /**
     * Read through getIsLine and setIsLine rather than an isX accessor.
     */
    public boolean getIsLine() {
        return isLine;
    }

    public void setIsLine(boolean line) {
        isLine = line;
    }

    public String getCrossObjName() {
        return crossObjName;
    }

    public void setCrossObjName(String crossObjName) {
        this.crossObjName = crossObjName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getInnerDesc() {
        return innerDesc;
    }

    public void setInnerDesc(String innerDesc) {
        this.innerDesc = innerDesc;
    }

    public boolean getIsDashedBar() {
        return isDashedBar;
    }

    public void setIsDashedBar(boolean dashedBar) {
        isDashedBar = dashedBar;
    }

    public Long getDashedStartDate() {
        return dashedStartDate;
    }

    public void setDashedStartDate(Long dashedStartDate) {
        this.dashedStartDate = dashedStartDate;
    }

    public Long getDashedEndDate() {
        return dashedEndDate;
    }

    public void setDashedEndDate(Long dashedEndDate) {
        this.dashedEndDate = dashedEndDate;
    }

    public List<GanttIconModel> getDescIconList() {
        return descIconList;
    }

    public void setDescIconList(List<GanttIconModel> descIconList) {
        this.descIconList = descIconList;
    }

    public String getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(String highlightColor) {
        this.highlightColor = highlightColor;
    }

    public String getDataModelType() {
        return dataModelType;
    }

    public void setDataModelType(String dataModelType) {
        this.dataModelType = dataModelType;
    }

    public boolean isLeftDrag() {
        return leftDrag;
    }

    public void setLeftDrag(boolean leftDrag) {
        this.leftDrag = leftDrag;
    }

    public boolean isShowPercent() {
        return showPercent;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
    }

    public Long getPlanDateTimeStamp() {
        return planDateTimeStamp;
    }

    public void setPlanDateTimeStamp(Long planDateTimeStamp) {
        this.planDateTimeStamp = planDateTimeStamp;
    }

    public boolean isSubcross() {
        return subcross;
    }

    public void setSubcross(boolean subcross) {
        this.subcross = subcross;
    }

    public boolean isLeftLine() {
        return leftLine;
    }

    public void setLeftLine(boolean leftLine) {
        this.leftLine = leftLine;
    }

    public boolean isRightLine() {
        return rightLine;
    }

    public void setRightLine(boolean rightLine) {
        this.rightLine = rightLine;
    }

    public String getTaskSubEntryId() {
        return taskSubEntryId;
    }

    public void setTaskSubEntryId(String taskSubEntryId) {
        this.taskSubEntryId = taskSubEntryId;
    }

    public String getLeftDesc() {
        return leftDesc;
    }

    public void setLeftDesc(String leftDesc) {
        this.leftDesc = leftDesc;
    }

    public boolean getIsHide() {
        return isHide;
    }

    public void setIsHide(boolean hide) {
        isHide = hide;
    }

    public boolean isLeftLabelIsShow() {
        return leftLabelIsShow;
    }

    public void setLeftLabelIsShow(boolean leftLabelIsShow) {
        this.leftLabelIsShow = leftLabelIsShow;
    }

    public String getRightDesc() {
        return rightDesc;
    }

    public void setRightDesc(String rightDesc) {
        this.rightDesc = rightDesc;
    }

    public String getBotDesc() {
        return botDesc;
    }

    public void setBotDesc(String botDesc) {
        this.botDesc = botDesc;
    }

    public Long getMinStartDate() {
        return minStartDate;
    }

    public void setMinStartDate(Long minStartDate) {
        this.minStartDate = minStartDate;
    }

    /**
     * Leaves every field at its declared default, for example draggable true, curRow 1 and
     * ganttType "pageData".
     */
    public GanttTaskModel() {
    }

    /**
     * Sets only the listed fields; the rest keep their declared defaults. A null taskLink replaces
     * the default empty list.
     */
    public GanttTaskModel(String groupId, String taskId, String crossId, List<GanttLinkTaskModel> taskLink, Long startDate, Long endDate, String title, String desc, Boolean labelIsShow, String objId, String parentObjId) {
        super();
        this.groupId = groupId;
        this.taskId = taskId;

        this.crossId = crossId;
        this.taskLink = taskLink;
        this.startDate = startDate;
        this.endDate = endDate;
        this.desc = desc;
        this.title = title;
        this.labelIsShow = labelIsShow;
        this.objId = objId;
        this.parentObjId = parentObjId;
    }

    public GanttTaskModel(String groupId, String taskId, String crossId, String crossObj, String crossType, List<GanttLinkTaskModel> taskLink, Long startDate, Long endDate, String title, String desc, Boolean labelIsShow, String objId, String parentObjId) {
        // Delegates the shared fields to the shorter constructor, then adds the two cross fields
        // it lacks.
        this(groupId, taskId, crossId, taskLink, startDate, endDate, title, desc, labelIsShow, objId, parentObjId);
        this.crossObj = crossObj;
        this.crossType = crossType;
    }


    /**
     * 设置小条形图数据
     *
     * @param crossHeightVal 小条形图高度
     * @param isLine         拖动时是否合并成为一条线
     * @param crossObjName   小条型图的名称
     */
    public void setCrossValue(int crossHeightVal, boolean isLine, String position, String crossObjName) {
        this.crossHeightVal = crossHeightVal;
        // Taller small bars get lower levels: a bar 5 units taller than another ends up with a
        // crossLevel 5 lower, and a height above the constant gives a negative level.
        this.crossLevel = JobViewSchemConst.MAX_CROSS_HEIGHT.intValue() - crossHeightVal;
        this.isLine = isLine;
        this.position = position;
        this.crossObjName = crossObjName;
    }

    /**
     * 设置小条形图数据
     *
     * @param crossHeightVal 小条形图高度
     * @param isLine         拖动时是否合并成为一条线
     * @param crossObjName   小条型图的名称
     */
    public void setCrossValue(int crossHeightVal, boolean isLine, String position, String crossObjName,
                              String crossObj, String crossType) {
        // Reuses the four-argument overload so the crossLevel formula stays in one place, then
        // sets the two cross fields it lacks.
        this.setCrossValue(crossHeightVal, isLine, position, crossObjName);
        this.crossObj = crossObj;
        this.crossType = crossType;
    }

    @Override
    public Object clone() {
        GanttTaskModel o = null;
        try {
            // Object.clone copies field by field, so taskLink, menus and descIconList are shared
            // with the original. Mutating one of those lists on the copy changes the original;
            // give the copy new lists through the setters if it needs its own.
            o = (GanttTaskModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // On failure this path logs and returns null, so callers would get null rather than an
            // exception.
            logger.error("TaskModel模型构建", e);
        }
        return o;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so an instance of a subclass never equals a
        // GanttTaskModel even when all fields match.
        if (o == null || getClass() != o.getClass()) return false;
        GanttTaskModel taskModel = (GanttTaskModel) o;
        // Layout and display state (curRow, realRow, crossLevel, flags) count toward equality, not
        // only the ids. The same task placed on another row compares unequal.
        return draggable == taskModel.draggable &&
                adjustable == taskModel.adjustable &&
                curRow == taskModel.curRow &&
                realRow == taskModel.realRow &&
                taskListIndex == taskModel.taskListIndex &&
                crossHeightVal == taskModel.crossHeightVal &&
                crossLevel == taskModel.crossLevel &&
                isLine == taskModel.isLine &&
                isDashedBar == taskModel.isDashedBar &&
                leftDrag == taskModel.leftDrag &&
                showPercent == taskModel.showPercent &&
                subcross == taskModel.subcross &&
                leftLine == taskModel.leftLine &&
                rightLine == taskModel.rightLine &&
                isHide == taskModel.isHide &&
                leftLabelIsShow == taskModel.leftLabelIsShow &&
                Objects.equals(groupId, taskModel.groupId) &&
                Objects.equals(taskId, taskModel.taskId) &&
                Objects.equals(objId, taskModel.objId) &&
                Objects.equals(parentObjId, taskModel.parentObjId) &&
                Objects.equals(taskEntryId, taskModel.taskEntryId) &&
                Objects.equals(crossId, taskModel.crossId) &&
                Objects.equals(crossObj, taskModel.crossObj) &&
                Objects.equals(crossType, taskModel.crossType) &&
                Objects.equals(taskLink, taskModel.taskLink) &&
                Objects.equals(startDate, taskModel.startDate) &&
                Objects.equals(endDate, taskModel.endDate) &&
                Objects.equals(desc, taskModel.desc) &&
                Objects.equals(title, taskModel.title) &&
                Objects.equals(innerDesc, taskModel.innerDesc) &&
                Objects.equals(groupToField, taskModel.groupToField) &&
                Objects.equals(starttimeToField, taskModel.starttimeToField) &&
                Objects.equals(endtimeToField, taskModel.endtimeToField) &&
                Objects.equals(metaKey, taskModel.metaKey) &&
                Objects.equals(barColor, taskModel.barColor) &&
                Objects.equals(maxeEndDate, taskModel.maxeEndDate) &&
                Objects.equals(minStartDate, taskModel.minStartDate) &&
                Objects.equals(labelIsShow, taskModel.labelIsShow) &&
                Objects.equals(ganttType, taskModel.ganttType) &&
                Objects.equals(highlightType, taskModel.highlightType) &&
                Objects.equals(highlightColor, taskModel.highlightColor) &&
                Objects.equals(crossObjName, taskModel.crossObjName) &&
                Objects.equals(position, taskModel.position) &&
                Objects.equals(dashedStartDate, taskModel.dashedStartDate) &&
                Objects.equals(dashedEndDate, taskModel.dashedEndDate) &&
                Objects.equals(dataModelType, taskModel.dataModelType) &&
                Objects.equals(menus, taskModel.menus) &&
                Objects.equals(descIconList, taskModel.descIconList) &&
                Objects.equals(planDateTimeStamp, taskModel.planDateTimeStamp) &&
                Objects.equals(taskSubEntryId, taskModel.taskSubEntryId) &&
                Objects.equals(leftDesc, taskModel.leftDesc) &&
                Objects.equals(rightDesc, taskModel.rightDesc) &&
                Objects.equals(botDesc, taskModel.botDesc);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping the equals and hashCode contract.
        // Changing any of them while the object is a key in a HashMap or HashSet makes it
        // unreachable there.
        return Objects.hash(groupId, taskId, objId, parentObjId, taskEntryId, crossId, crossObj, crossType, taskLink, startDate, endDate, desc, title, innerDesc, draggable, adjustable, groupToField, starttimeToField, endtimeToField, metaKey, barColor, curRow, realRow, maxeEndDate, minStartDate, labelIsShow, ganttType, taskListIndex, highlightType, highlightColor, crossHeightVal, crossLevel, isLine, crossObjName, position, isDashedBar, dashedStartDate, dashedEndDate, dataModelType, menus, descIconList, leftDrag, showPercent, planDateTimeStamp, subcross, leftLine, rightLine, taskSubEntryId, leftDesc, isHide, leftLabelIsShow, rightDesc, botDesc);
    }
}
