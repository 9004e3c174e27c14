// Stand-in for the platform's kd.bos.schedule.server.ScheduleService: the schedule server; hands out its data access objects.
package kd.bos.schedule.server;

import kd.bos.schedule.api.ObjectFactory;

public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return ObjectFactory.get();
    }
}
