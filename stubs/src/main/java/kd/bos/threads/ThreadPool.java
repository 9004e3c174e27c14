// Stand-in for the platform's kd.bos.threads.ThreadPool: a named pool of threads that runs the tasks handed to it.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
