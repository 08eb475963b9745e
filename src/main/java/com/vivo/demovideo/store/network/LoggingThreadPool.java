/*
 * Thread pool that logs every exception ending a task and keeps the throwables in a list.
 */
package com.vivo.demovideo.store.network;

import com.vivo.demovideo.store.util.StoreLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LoggingThreadPool extends ThreadPoolExecutor {
    // Tasks fail on several worker threads at once, so the list is synchronized.
    private List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());

    public LoggingThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /**
     * t is non-null when a task passed to execute, as HttpManager does, threw; tasks wrapped by
     * submit keep their exception in the Future instead.
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        if (t != null) {
            errors.add(t);
            StoreLogger.logDebug("DemoThreadPoolExecutor", "DemoThreadPoolExecutor afterExecute e = " + t.toString());
            t.printStackTrace();
        }
    }
}
