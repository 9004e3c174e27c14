package kd.bd.mpdm.common.gantt.ganttmodel.build;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;

/**
 * 甘特图待排区数据的构建
 */
public abstract class AbstractGanttToDoDataBuild {

    protected Map<String, Object> toDoData = new HashMap<>(16);

    public abstract void buildToDoData(GanttBuildContext context);

    public abstract void createDateLine(GanttBuildContext context);

    public Map<String, Object> getToDoData() {
        return toDoData;
    }
}
