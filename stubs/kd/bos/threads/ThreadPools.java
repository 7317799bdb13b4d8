/*
 * Stand-in for the host platform's thread pool factory: named pools of daemon worker threads.
 */
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

    private ThreadPools() {
    }

    /** A pool that keeps coreSize threads and queues what they cannot take at once. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), job -> {
                Thread thread = new Thread(job, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        return new ThreadPool(executor);
    }
}
