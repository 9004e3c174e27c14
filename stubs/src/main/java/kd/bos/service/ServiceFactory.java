// Stand-in for the platform's kd.bos.service.ServiceFactory: the platform's own services; only the schedule manager is here.
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.server.JobDispatcherProxy;

public class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        if (clazz == ScheduleManager.class) {
            return (T) JobDispatcherProxy.PLANS;
        }
        return null;
    }
}
