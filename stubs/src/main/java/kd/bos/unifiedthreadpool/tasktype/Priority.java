// Stand-in for the platform's kd.bos.unifiedthreadpool.tasktype.Priority: the priority of a task type.
package kd.bos.unifiedthreadpool.tasktype;

public enum Priority {
    ONE
}
