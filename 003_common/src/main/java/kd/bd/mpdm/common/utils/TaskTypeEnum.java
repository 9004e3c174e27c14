/*
 * Defines the thread-pool settings for PMC tasks as a single enum constant: the task type name
 * "pmc-task", priority ONE, and a NUMBER limit model with a value of 4. The waiting queue holds at
 * most 1000 tasks. Because enum constants are single shared instances, calling any setter changes
 * the setting for every user of PMC_TASK in the JVM.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * PMC自定义线程池配置
 */
public enum TaskTypeEnum {

	/**
	 * PMC任务所用线程池配置
	 */
	 PMC_TASK("pmc-task", Priority.ONE, ThreadLimitedModel.NUMBER, 4, 1000);
	
	/**
	 * Name that identifies this task type to the thread pool.
	 */
	private String taskTypeName;
	
	/**
	 * 优先级
	 */
	private Priority priority;
	
	/**
	 * 指标
	 */
	private ThreadLimitedModel limitedModel;
	
	/**
	 * 限制大小
	 */
	private int threadLimitedValuel;
	
	/**
	 * 等待任务队列大小
	 */
	int taskQueueMaxSize;

	/**
	 * Enum constructors are called only for the declared constants, here once for PMC_TASK.
	 */
	TaskTypeEnum(String taskTypeName, Priority priority, ThreadLimitedModel limitedModel, int threadLimitedValuel, int taskQueueMaxSize) {
		this.taskTypeName = taskTypeName;
		this.priority = priority;
		this.limitedModel = limitedModel;
		this.threadLimitedValuel = threadLimitedValuel;
		this.taskQueueMaxSize = taskQueueMaxSize;
	}

	public String getTaskTypeName() {
		return taskTypeName;
	}

	public void setTaskTypeName(String taskTypeName) {
		this.taskTypeName = taskTypeName;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public ThreadLimitedModel getLimitedModel() {
		return limitedModel;
	}

	public void setLimitedModel(ThreadLimitedModel limitedModel) {
		this.limitedModel = limitedModel;
	}

	public int getThreadLimitedValuel() {
		return threadLimitedValuel;
	}

	public void setThreadLimitedValuel(int threadLimitedValuel) {
		this.threadLimitedValuel = threadLimitedValuel;
	}

	public int getTaskQueueMaxSize() {
		return taskQueueMaxSize;
	}

	public void setTaskQueueMaxSize(int taskQueueMaxSize) {
		this.taskQueueMaxSize = taskQueueMaxSize;
	}
}
