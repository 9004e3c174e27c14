// Stand-in for the platform's kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel: how a task type's threads are limited.
package kd.bos.unifiedthreadpool.tasktype;

public enum ThreadLimitedModel {
    NUMBER
}
