// Stand-in for the platform's kd.bos.threads.ThreadPools: real executors of this process; a task run "once" is run on its own
// thread and waited for (up to ONCE_WAIT_MS), so that what it does is done when the caller goes on (output stays in order).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class ThreadPools {
    /** How long a caller waits for a task run once; a task still running after that goes on in the background. */
    private static final long ONCE_WAIT_MS = 10000L;

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ExecutorPool(Executors.newFixedThreadPool(size, factory(name)));
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ExecutorPool(new ThreadPoolExecutor(Math.max(coreSize, maxSize), Math.max(coreSize, maxSize), 60L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory(name)));
    }

    /** Runs the task once on a thread of its own, with a fresh request context, and waits for it. */
    public static void executeOnce(String name, Runnable task) {
        runOnce(name, task, null);
    }

    /** Runs the task once on a thread of its own, with the caller's request context, and waits for it. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        runOnce(name, task, RequestContext.get());
    }

    private static void runOnce(String name, Runnable task, RequestContext context) {
        Thread thread = factory(name).newThread(() -> {
            RequestContext.copyAndSet(context);
            OperationContext.set(null);
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("task " + name + " failed: " + e);
                e.printStackTrace();
            }
        });
        thread.start();
        try {
            thread.join(ONCE_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private static final class ExecutorPool implements ThreadPool {
        private final ExecutorService executor;

        ExecutorPool(ExecutorService executor) {
            this.executor = executor;
        }

        public void execute(Runnable task) {
            RequestContext context = RequestContext.get();
            executor.execute(() -> {
                RequestContext.copyAndSet(context);
                task.run();
            });
        }
    }
}
