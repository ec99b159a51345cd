package com.vellaLin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Eagerly created singleton pool shared by all print tasks.
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager manager = new ThreadPoolManager();
    private ExecutorService service;

    private ThreadPoolManager() {
        // 初始化线程池
        int count = Runtime.getRuntime().availableProcessors() * 20;
        // Size is processors × 20, e.g. 4 cores gives 80 threads. Further tasks wait in the queue.
        service = Executors.newFixedThreadPool(count);
    }

    public static ThreadPoolManager getInstance() {
        return manager;
    }

    public void executeTask(Runnable runnable) {
        service.execute(runnable);
    }

}
