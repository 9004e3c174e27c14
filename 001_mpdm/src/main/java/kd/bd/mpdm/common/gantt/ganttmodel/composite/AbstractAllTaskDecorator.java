/*
 * Gives a subclass what it needs to turn the queried task rows into bars: the build context, the
 * task rows, the page id, entry tag and task key, and the gantt source object, each set through
 * its setter. decoratorTasks then reads these fields and returns the bar models. Nothing here
 * fills them, so every setter the subclass relies on must run before decoratorTasks.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 全部横道装饰器：由注册的实现把查询出的任务整体转换为横道
 */
public abstract class AbstractAllTaskDecorator {

    private GanttBuildContext context;

    private DynamicObject[] tasks;

    private String pageId;

    private String entryTag;

    private String taskKey;

    private DynamicObject mGanttSourceObj;

    /**
     * Builds the bar list from the rows last passed to setTasks and the other fields as they were
     * last set.
     */
    public abstract List<GanttTaskModel> decoratorTasks();

    public GanttBuildContext getContext() {
        return context;
    }

    public void setContext(GanttBuildContext context) {
        this.context = context;
    }

    public DynamicObject[] getTasks() {
        return tasks;
    }

    public void setTasks(DynamicObject[] tasks) {
        this.tasks = tasks;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getEntryTag() {
        return entryTag;
    }

    public void setEntryTag(String entryTag) {
        this.entryTag = entryTag;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public DynamicObject getmGanttSourceObj() {
        return mGanttSourceObj;
    }

    public void setmGanttSourceObj(DynamicObject mGanttSourceObj) {
        this.mGanttSourceObj = mGanttSourceObj;
    }
}
