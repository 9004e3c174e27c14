/*
 * Holds a GanttBuildContext through plain accessors and offers decorator(Set<String>), an
 * overridable hook whose body here does nothing.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;

/**
 * 甘特视图构建上下文处理器
 * 
 *
 */
public abstract class AbstractEntityFieldDecorator {

	/**
	 * 甘特视图构建上下文
	 */
	private GanttBuildContext context;


	public GanttBuildContext getContext() {
		return context;
	}

	public void setContext(GanttBuildContext context) {
		this.context = context;
	}

	public void decorator(Set<String> fieldSet) {
		
	}
}
