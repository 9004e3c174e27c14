// Stand-in for the platform's kd.bos.schedule.form.TaskClickProxy: releases a background task from the user's client.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public class TaskClickProxy {
    private final IFormView mainView;
    private final String taskId;

    public TaskClickProxy(IFormView mainView, String taskId) {
        this.mainView = mainView;
        this.taskId = taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public void release() {
        TaskClientProxy.release(taskId);
    }
}
