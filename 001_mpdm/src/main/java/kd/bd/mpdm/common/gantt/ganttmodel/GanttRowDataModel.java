/*
 * Holds one row of a Gantt chart as a mutable bean. It carries the row's identity and tree links,
 * its display flags and styling, its cells, its menu entries and its child rows. Rows nest through
 * childNodes, so one row can stand for a whole subtree. clone gives a shallow copy that shares
 * every list with the original. equals and hashCode cover every field, including the per-instance
 * randomId and the full child subtree, so two rows are equal only when all of these match.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kd.bd.mpdm.common.gantt.enums.GanttRowTypeEnum;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GanttRowDataModel implements Cloneable, Serializable {
    private static final long serialVersionUID = -8710345065750994472L;
    /**
     * Used only by clone, to log the CloneNotSupportedException that Object.clone declares.
     */
    private static Log logger = LogFactory.getLog(GanttRowDataModel.class);
    /**
     * rowId
     */
    private String id = "";

    /**
     * 随机唯一标识
     */
    private String randomId = UUID.randomUUID().toString();

    /**
     * 行对应的原始数据id
     */
    private String objId;
    /**
     * 行对应的原始树数据的父id
     */
    private String parentObjId;

    /**
     * 行名称
     */
    private String name;

    /**
     * 行编码
     */
    private String number;
    /**
     * 父级id
     */
    private String pid = "";
    /**
     * 是否有子级
     */
    private Boolean isSealf = Boolean.FALSE;
    /**
     * 是否展开
     */
    private Boolean isExpand = Boolean.FALSE;

    /**
     * 是否选中
     */
    private Boolean isSelect = Boolean.FALSE;
    /**
     * 层级
     */
    private int level = 0;
    /**
     * 单元格集合
     */
    private List<GanttCellModel> cellList = new ArrayList<>();
    /**
     * 当前行是否能被拖动
     */
    private boolean dropable = true;
    /**
     * 实体标志
     */
    private String entityFlag = "";
    /**
     * 实体标志下标
     */
    private int entityFlagIndex = 0;
    /**
     * 甘特图类型
     */
    private String ganttType = "pageData";

    /**
     * 行占用的行数
     */
    private int rowCount = 1;

    /**
     * 行类型
     */
    private String rowType = GanttRowTypeEnum.NORMAL.getValue();

    /**
     * 排序号
     */
    private int orderNo = 0;

    /**
     * 行里面内容类型
     */
    private String dataModelType;

    /**
     * 是否可编辑
     */
    private boolean editable = false;

    /**
     * 行背景色
     */
    private String color = "";

    /**
     * 下边框是否显示
     */
    private Boolean borderBottom = Boolean.FALSE;
    /**
     * 右边框是否显示
     */
    private Boolean borderRight = Boolean.FALSE;

    /**
     * Defaults to TRUE, unlike the two border flags that precede it. Like every other field it
     * takes part in equals and hashCode.
     */
    private Boolean sq = Boolean.TRUE;
    /**
     * Jackson leaves the child rows out of serialized output, so a serialized row carries no
     * subtree. equals and hashCode still compare it.
     */
    @JsonIgnore
    private List<GanttRowDataModel> childNodes = new LinkedList<>();

    /**
     * Starts as an empty list with room for 16 entries. setMenus replaces the whole list reference
     * rather than copying into it.
     */
    private List<GanttEnumModel> menus=new ArrayList<>(16);

    public List<GanttEnumModel> getMenus() {
        return menus;
    }

    public void setMenus(List<GanttEnumModel> menus) {
        this.menus = menus;
    }

    /**
     * rowId
     */
    public String getId() {
        return id;
    }

    /**
     * rowId
     */
    public void setId(String id) {
        this.id = id;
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

    /**
     * 父rowId
     */
    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * 层级
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 单元格集合
     */
    public List<GanttCellModel> getCellList() {
        // Returns the live list, not a copy, so adding or removing cells through it changes this
        // row and its hash code.
        return cellList;
    }

    public void setCellList(List<GanttCellModel> cellList) {
        this.cellList = cellList;
    }

    /**
     * 行名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 是否有子节点
     */
    public Boolean getIsSealf() {
        return isSealf;
    }

    public void setIsSealf(Boolean isSealf) {
        this.isSealf = isSealf;
    }

    /**
     * 是否展开
     */
    public Boolean getIsExpand() {
        return isExpand;
    }

    public void setIsExpand(Boolean isExpand) {
        this.isExpand = isExpand;
    }

    public Boolean getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(Boolean isSelect) {
        this.isSelect = isSelect;
    }

    /**
     * 子节点列表
     */
    public List<GanttRowDataModel> getChildNodes() {
        // Returns the live child list. Callers build the tree by adding rows here. A new row
        // starts with an empty LinkedList, so this is not null unless a setter or the full
        // constructor passed null.
        return childNodes;
    }

    public void setChildNodes(List<GanttRowDataModel> childNodes) {
        this.childNodes = childNodes;
    }

    public GanttRowDataModel() {
    }

    public String getEntityFlag() {
        return entityFlag;
    }

    public void setEntityFlag(String entityFlag) {
        this.entityFlag = entityFlag;
    }

    public boolean isDropable() {
        return dropable;
    }

    public void setDropable(boolean dropable) {
        this.dropable = dropable;
    }

    public int getEntityFlagIndex() {
        return entityFlagIndex;
    }

    public void setEntityFlagIndex(int entityFlagIndex) {
        this.entityFlagIndex = entityFlagIndex;
    }

    public String getGanttType() {
        return ganttType;
    }

    public void setGanttType(String ganttType) {
        this.ganttType = ganttType;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    @JsonIgnore
    public String getRandomId() {
        return randomId;
    }

    public void setRandomId(String randomId) {
        this.randomId = randomId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public String getDataModelType() {
        return dataModelType;
    }

    public void setDataModelType(String dataModelType) {
        this.dataModelType = dataModelType;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Boolean getBorderBottom() {
        return borderBottom;
    }

    public void setBorderBottom(Boolean borderBottom) {
        this.borderBottom = borderBottom;
    }

    public Boolean getBorderRight() {
        return borderRight;
    }

    public void setBorderRight(Boolean borderRight) {
        this.borderRight = borderRight;
    }

    public Boolean getSq() {
        return sq;
    }

    public void setSq(Boolean sq) {
        this.sq = sq;
    }

    /**
     * Fills the main identity, tree and display fields. Fields not listed here keep their
     * defaults: a new randomId, level-independent flags false, rowCount 1, rowType NORMAL,
     * ganttType "pageData", empty menus.
     */
    public GanttRowDataModel(String id, String number, String name, String pid, Boolean isSealf,
        Boolean isExpand, int level, List<GanttCellModel> cellList, List<GanttRowDataModel> childNodes,
        String entityFlag, String objId, String parentObjId) {
        super();
        this.id = id;
        // A null or whitespace-only name, for example "  ", is stored as "", so rows built here
        // never hold a null name. setName does no such normalisation.
        if (StringUtils.isBlank(name)) {
            name = "";
        }
        this.name = name;
        this.number = number;
        this.pid = pid;
        this.isSealf = isSealf;
        this.isExpand = isExpand;
        this.level = level;
        // Both lists are stored by reference, and null is accepted. Passing null replaces the
        // empty-list default, so getCellList or getChildNodes would then return null.
        this.cellList = cellList;
        this.childNodes = childNodes;
        this.entityFlag = entityFlag;
        this.objId = objId;
        this.parentObjId = parentObjId;
    }

    @Override
    public Object clone() {
        // Stays null only when the exception below is caught. Since the class implements
        // Cloneable, Object.clone does not throw here in practice.
        GanttRowDataModel rowDataModel = null;
        try {
            // Object.clone copies field values one for one. The copy shares cellList, childNodes
            // and menus with the original, and it keeps the same randomId, so it equals the
            // original until either is changed.
            rowDataModel = (GanttRowDataModel)super.clone();
        } catch (CloneNotSupportedException e) {
            // After logging, the method returns null instead of throwing, so callers get no
            // exception on this path.
            logger.error("RowModel模型构建", e);
        }
        return rowDataModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GanttRowDataModel that = (GanttRowDataModel)o;
        // randomId is part of the comparison. Two rows built separately from the same data differ
        // unless one's randomId is copied to the other, for example through clone or setRandomId.
        // childNodes is compared with List.equals, which recurses through the whole subtree.
        return level == that.level && dropable == that.dropable && entityFlagIndex == that.entityFlagIndex && rowCount == that.rowCount
            && orderNo == that.orderNo && editable == that.editable && Objects.equals(id, that.id) && Objects
            .equals(randomId, that.randomId) && Objects.equals(objId, that.objId) && Objects
            .equals(parentObjId, that.parentObjId) && Objects.equals(name, that.name) && Objects
            .equals(number, that.number) && Objects.equals(pid, that.pid) && Objects
            .equals(isSealf, that.isSealf) && Objects.equals(isExpand, that.isExpand) && Objects
            .equals(isSelect, that.isSelect) && Objects.equals(cellList, that.cellList) && Objects
            .equals(entityFlag, that.entityFlag) && Objects.equals(ganttType, that.ganttType) && Objects
            .equals(rowType, that.rowType) && Objects.equals(dataModelType, that.dataModelType) && Objects
            .equals(color, that.color) && Objects.equals(borderBottom, that.borderBottom) && Objects
            .equals(borderRight, that.borderRight) && Objects.equals(sq, that.sq) && Objects
            .equals(menus, that.menus) && Objects.equals(childNodes, that.childNodes);
    }

    @Override
    public int hashCode() {
        // Hashes every field, recursing into the cells, menus and child rows. Any change to a row
        // or to a descendant changes the hash, so a row must not be modified while it sits in a
        // hash-based set or map key.
        return Objects
            .hash(id, randomId, objId, parentObjId, name, number, pid, isSealf, isExpand, isSelect, level, cellList,
                dropable, entityFlag, entityFlagIndex, ganttType, rowCount, rowType, orderNo, dataModelType, editable,
                color, borderBottom, borderRight, sq, menus, childNodes);
    }

}
