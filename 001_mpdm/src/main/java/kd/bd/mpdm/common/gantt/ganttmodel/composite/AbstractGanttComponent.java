/*
 * Base node of a tree of Gantt components, each wrapping one DynamicObject and sharing one
 * GanttBuildContext. createGanttModelMethod walks the tree depth-first, building each node's model
 * before its children's. getGanttRowDataModel and getGanttTaskModel then merge the rows and tasks
 * of every descendant into this node's own lists. find locates a node by the "id" field of its
 * object. updateGlobalTime widens the view scheme's overall start and end, and updateGroupTime
 * widens the group-row task at each ancestor level. add and remove throw unless a subclass
 * overrides them.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.LinkedList;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractGanttComponent {

    /**
     * run log.
     */
    Log logger = LogFactory.getLog(AbstractGanttComponent.class);
    /**
     * 甘特视图构建上下文
     */
    private GanttBuildContext context;

    /**
     * 当前动态对象。
     */
    private DynamicObject dynobj;

    /**
     * 层级,顶级从0开始记录
     */
    private int level;
    /**
     * 是否叶子节点
     */
    private boolean isleaf;
    // 是否展开
    private boolean isExpand;
    // 是否可拖拽
    private boolean draggable;
    // 实体角标
    private int entityFlagIndex;
    /**
     * 父节点
     */
    private AbstractGanttComponent parentcomponent;
    /**
     * Direct children; setGanttChildComponent stores the passed list itself, so later changes to
     * that list change this node's children.
     */
    private List<AbstractGanttComponent> resouceComps = new LinkedList<>();

    /**
     * Final, so every call to getGanttRowDataModel returns and grows the same list object.
     */
    private final List<GanttRowDataModel> rowdataList = new LinkedList<>();

    /**
     * rowdata model.
     */
    // 当前节点的rowdata
    private GanttRowDataModel rowdata;
    /**
     * Final, like rowdataList; getGanttTaskModel returns and grows this same list on every call.
     */
    private final List<GanttTaskModel> taskdataList = new LinkedList<>();


    public AbstractGanttComponent() {
    }

    public AbstractGanttComponent(GanttBuildContext context, DynamicObject dynobj) {
        this.context = context;
        this.dynobj = dynobj;
    }

    public DynamicObject getDynobj() {
        return dynobj;
    }

    public void setDynobj(DynamicObject dynobj) {
        this.dynobj = dynobj;
    }

    public GanttRowDataModel getRowdata() {
        return rowdata;
    }

    public void setRowdata(GanttRowDataModel rowdata) {
        this.rowdata = rowdata;
    }

    public GanttBuildContext getContext() {
        return this.context;
    }

    public void setContext(GanttBuildContext context) {
        this.context = context;
    }

    public boolean isDraggable() {
        return this.draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public AbstractGanttComponent getParentComponent() {
        return parentcomponent;
    }

    public void setParentComponent(AbstractGanttComponent parentcomponent) {
        this.parentcomponent = parentcomponent;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean isExpand) {
        this.isExpand = isExpand;
    }

    public int getEntityFlagIndex() {
        return entityFlagIndex;
    }

    public void setEntityFlagIndex(int entityFlagIndex) {
        this.entityFlagIndex = entityFlagIndex;
    }

    /**
     * 构建节点rowData和Task信息
     */
    public abstract void createGanttModel();

    /**
     * 获取当前节点及其子节点的构建的RowData模型,递归
     *
     * @return 链表存储
     */
    public List<GanttRowDataModel> getGanttRowDataModel() {
        // Descendants' rows not yet present are appended to this node's own list, and that same
        // list is returned.
        for (AbstractGanttComponent comp : getGanttChildComponent()) {
            // The child's returned list already holds its whole subtree, so a single level of
            // merging gathers all descendants.
            for (GanttRowDataModel row : comp.getGanttRowDataModel()) {
                // contains scans the linked list using the model's equals, so merging is quadratic
                // in subtree size; it also keeps repeated calls from adding duplicates.
                if (!rowdataList.contains(row)) {
                    rowdataList.add(row);
                }
            }
        }
        return rowdataList;
    }

    /**
     * 获取当前节点及其子节点的构建的Task模型结果,递归
     *
     * @return 链表存储
     */
    public List<GanttTaskModel> getGanttTaskModel() {
        // Same append-if-absent rule as rows; nestUpdateGroupTime also calls this.
        for (AbstractGanttComponent comp : getGanttChildComponent()) {
            for (GanttTaskModel task : comp.getGanttTaskModel()) {
                if (!taskdataList.contains(task)) {
                    taskdataList.add(task);
                }
            }
        }
        return taskdataList;
    }

    /**
     * 获取当前节点的所有直接子节点
     *
     * @return
     */
    public List<AbstractGanttComponent> getGanttChildComponent() {
        return resouceComps;
    }

    /**
     * 设置当前节点信息
     *
     * @param resouceComps 子节点
     */
    public void setGanttChildComponent(List<AbstractGanttComponent> resouceComps) {
        this.resouceComps = resouceComps;
    }

    /**
     * Leaf-style default; subclasses that accept children override this, as
     * AbstractResourceDecorator does.
     */
    protected void add(AbstractGanttComponent component) {
        throw new UnsupportedOperationException();
    }

    protected void remove(AbstractGanttComponent component) {
        throw new UnsupportedOperationException();
    }

    /**
     * ganttModel(rowData，taskData)递归方法
     */
    public void createGanttModelMethod() {

        // Pre-order: a parent's model exists before any child builds its own.
        createGanttModel();
        for (AbstractGanttComponent comp : getGanttChildComponent()) {
            comp.createGanttModelMethod();
        }
    }

    /**
     * 根据id查找节点
     *
     * @param id
     * @return
     */
    public AbstractGanttComponent find(Long id) {
        AbstractGanttComponent resComp = null;
        // A node with no DynamicObject counts as id 0, so find(0L) can match such a node; a null
        // id throws NullPointerException from Long.compareTo.
        Long localId = getDynobj() == null ? 0L : getDynobj().getLong("id");
        if (localId.compareTo(id) == 0) {
            return this;
        }
        List<AbstractGanttComponent> childs = getGanttChildComponent();
        if (childs.size() > 0) {
            // Each child is first compared directly, then searched recursively while nothing has
            // been found; null is returned when no node in the subtree matches.
            for (AbstractGanttComponent comp : childs) {
                Long tempId = comp.getDynobj() == null ? 0L : comp.getDynobj().getLong("id");
                if (id.compareTo(tempId) == 0) {
                    resComp = comp;
                    break;
                }
                if (resComp == null) {
                    resComp = comp.find(id);
                }
            }
        }
        return resComp;
    }


    /**
     * 切割任务 更新全局时间
     *
     * @param startTime
     * @param endTime
     */
    public void updateGlobalTime(Long startTime, Long endTime) {
        // A value of 0 means unset. With a global start of 100, startTime 80 gives 80, startTime 0
        // is ignored, and a global start of 0 takes startTime as it is. The end keeps the later
        // value the same way.
        GanttViewSchemModel schemModel = context.getmGanttViewSchemModel();
        Long globalStartTime = schemModel.getStart();
        Long globalEndTime = schemModel.getEnd();
        if (globalStartTime == 0 || (startTime != 0 && startTime.compareTo(globalStartTime) < 0)) {
            schemModel.setStart(startTime);
        }
        if (globalEndTime == 0 || (endTime != 0 && endTime.compareTo(globalEndTime) > 0)) {
            schemModel.setEnd(endTime);
        }
    }


    /**
     * 更新父级汇总行的时间
     *
     * @param starttime 新的开始时间
     * @param endtime   新的结束时间
     */

    public void updateGroupTime(Long starttime, Long endtime) {
        // 逐级向上查找各父节点下的汇总行
        AbstractGanttComponent gc = getParentComponent();
        // Climbs every ancestor up to the root. At each level only the first child that
        // GanttUtils.isGroupComponent accepts is updated, because of the break.
        while (gc != null) {
            for (AbstractGanttComponent children : gc.getGanttChildComponent()) {
                // 汇总任务
                if (GanttUtils.isGroupComponent(children)) {
                    nestUpdateGroupTime(children, starttime, endtime);
                    break;
                }
            }
            gc = gc.getParentComponent();
        }
    }

    // 多次循环 预防性建对象
    protected StringBuilder getStrBuilder() {
        // Returns the StringBuilder cached in ThreadCache under "StrBuilder", creating one with
        // capacity 16 when absent; since it can be handed out again, callers should clear it
        // before appending.
        return (StringBuilder) ThreadCache.get("StrBuilder", () -> {
            return new StringBuilder(16);
        });
    }

    /**
     * 循环find父级汇总行，更新开始结束时间
     *
     * @param gc
     * @param starttime
     * @param endtime
     */
    private void nestUpdateGroupTime(AbstractGanttComponent gc, Long starttime, Long endtime) {
        // getGanttTaskModel merges the group node's subtree tasks first, so the search below also
        // sees descendant tasks.
        List<GanttTaskModel> taskList = gc.getGanttTaskModel();
        for (GanttTaskModel task : taskList) {
            String taskid = task.getTaskId();
            // 是汇总行任务
            if (!taskid.contains("group")) {
                continue;
            }
            Long taskStarttime = task.getStartDate();
            Long taskEndtime = task.getEndDate();
            // 如果汇总行任务时间为0更新
            if (taskStarttime.compareTo(0L) == 0 || (starttime.compareTo(0L) != 0 && starttime.compareTo(taskStarttime) < 0)) {
                task.setStartDate(starttime);
            }
            // 如果汇总行任务时间为0更新
            if (taskEndtime.compareTo(0L) == 0 || (endtime.compareTo(0L) != 0 && endtime.compareTo(taskEndtime) > 0)) {
                task.setEndDate(endtime);
            }
            // Only the first group task found is adjusted.
            break;
        }
    }

}
