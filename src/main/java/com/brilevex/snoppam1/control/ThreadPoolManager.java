/*
 * One shared instance runs submitted tasks on a fixed pool sized at twice the processor count, for
 * example 8 threads on 4 cores.
 */
package com.brilevex.snoppam1.control;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadPoolManager {

    private static final ThreadPoolManager manager = new ThreadPoolManager();

    int num = Runtime.getRuntime().availableProcessors();
    //线程池
    private ExecutorService service = Executors.newFixedThreadPool(num * 2);

    private static ScheduledExecutorService scheduledExecutorService;

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance(){
        return manager;
    }

    public void executeTask(Runnable runnable){
        service.execute(runnable);
    }

    /**
     * The static field is not assigned anywhere here, so each call builds a new single-thread
     * scheduler that lives until its caller shuts it down.
     */
    public ScheduledExecutorService getScheduledExecutorService(){
        if (null == scheduledExecutorService){
            return Executors.newScheduledThreadPool(1);//单独一个线程调度
        }
        return scheduledExecutorService;
    }

}
