// Stand-in for the platform's kd.bos.schedule.form.BackgroundTaskSubscriber: follows a task put in the background until it
// ends. Tasks run at once here, so the task has ended when this runs and there is nothing left to wait for.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;

public class BackgroundTaskSubscriber implements Runnable {
    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
    }

    @Override
    public void run() {
    }
}
