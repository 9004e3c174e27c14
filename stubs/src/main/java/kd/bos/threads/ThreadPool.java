// Stand-in for the platform's kd.bos.threads.ThreadPool: a named pool of threads that runs the tasks handed to it.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {
    void execute(Runnable task);

    <T> Future<T> submit(Callable<T> task);

    void close();
}
