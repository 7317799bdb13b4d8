/*
 * Stand-in for the host platform's thread pool: runs submitted jobs on worker threads, each with
 * the request context of the thread that submitted it, and returns their futures.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> job) {
        RequestContext context = RequestContext.get().copy();
        return executor.submit(() -> {
            RequestContext.set(context);
            return job.call();
        });
    }
}
