/*
 * Base for hooks that add conditions to the filter list used by the task query. Subclasses
 * override decorator, append to the list in place and read the context set beforehand.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bos.orm.query.QFilter;

/**
 * 任务查询过滤条件装饰器
 */
public abstract class AbstractTaskFilterDecorator {

    private GanttBuildContext context;

    public GanttBuildContext getContext() {
        return context;
    }

    public void setContext(GanttBuildContext context) {
        this.context = context;
    }

    /**
     * Default leaves the argument unchanged.
     */
    public void decorator(List<QFilter> qFilters) {

    }
}
