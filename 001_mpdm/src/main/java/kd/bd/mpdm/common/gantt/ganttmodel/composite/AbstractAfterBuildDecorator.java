/*
 * Base for hooks that get the assembled gantt data map and may change it in place. Subclasses
 * override decorator and read the context, which must be set before the call.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;

/**
 * 甘特图数据组装完成后的装饰器（构建后数据、全局样式、行与任务数据）
 */
public abstract class AbstractAfterBuildDecorator {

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
    public void decorator(Map<String, Object> data) {

    }
}
