/*
 * Shares one fixed pool of ten threads across the caller's tasks, created lazily through a holder
 * class the first time getInstance is called.
 */
package com.evralix.remotecontrol.usb2;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    /**
     * 使用一个 ThreadPoolExecutor 来执行各种任务。
     */
    private ThreadPoolExecutor executor = createExecutor();
    private static class InstanceHolder {
        private static final TaskExecutor INSTANCE = new TaskExecutor();
    }
    public static TaskExecutor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // 创建一个线程池大小为10的 ThreadPoolExecutor
    private ThreadPoolExecutor createExecutor() {
        // Core and maximum size are equal and the queue is unbounded, so at most ten tasks run at
        // once and extra ones wait instead of being rejected.
        return new ThreadPoolExecutor(10, 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public void execute(Runnable runnable) {
        if (executor == null) {
            executor = createExecutor();
        }

        executor.execute(runnable);
    }

    public void removeTask(Runnable runnable) {
        if (executor != null) {
            // ThreadPoolExecutor.remove only drops a task still waiting in the queue; a task
            // already running keeps running.
            executor.remove(runnable);
        }
    }
}
