// Stand-in for the platform's kd.bos.schedule.form.event.ClickEventArgs: a click on a background task's entry.
package kd.bos.schedule.form.event;

public class ClickEventArgs {
    private final String taskId;

    public ClickEventArgs(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
