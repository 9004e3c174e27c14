// Stand-in for the platform's kd.bos.schedule.executor.ExecutorService: the schedule executor; hands out its data access objects.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.ObjectFactory;

public class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return ObjectFactory.get();
    }
}
