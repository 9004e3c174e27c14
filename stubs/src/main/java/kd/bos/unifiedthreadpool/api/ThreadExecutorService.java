// Stand-in for the platform's kd.bos.unifiedthreadpool.api.ThreadExecutorService: runs tasks on a real pool of this process,
// with the caller's request and operation context.
package kd.bos.unifiedthreadpool.api;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class ThreadExecutorService {
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "unified-pool");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The taskType argument is ignored in this stub: every task runs on one unbounded cached pool,
     * unlike the platform, which limits threads by task type.
     */
    public void execute(Runnable task, String taskType, RequestContext requestContext, OperationContext operationContext) {
        executor.execute(() -> {
            RequestContext.copyAndSet(requestContext);
            OperationContext.set(operationContext);
            task.run();
        });
    }

    public <T> Future<T> submit(Callable<T> task, String taskType, RequestContext requestContext,
            OperationContext operationContext) {
        return executor.submit(() -> {
            RequestContext.copyAndSet(requestContext);
            OperationContext.set(operationContext);
            return task.call();
        });
    }
}
