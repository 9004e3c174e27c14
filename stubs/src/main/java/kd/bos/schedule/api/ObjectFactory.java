// Stand-in for the platform's kd.bos.schedule.api.ObjectFactory: hands out the schedule service's data access objects.
package kd.bos.schedule.api;

import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.server.JobDispatcherProxy;

public class ObjectFactory {
    private static final ObjectFactory INSTANCE = new ObjectFactory();
    private final DbTaskDAO taskDao = new DbTaskDAO();

    public static ObjectFactory get() {
        return INSTANCE;
    }

    public TaskDao getTaskDao() {
        return taskDao;
    }

    public ScheduleDao getScheduleDao() {
        return JobDispatcherProxy.PLANS;
    }
}
