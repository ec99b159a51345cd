package com.vellaLin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Eagerly created singleton pool shared by all print tasks; it runs them one at a time.
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager manager = new ThreadPoolManager();
    private ExecutorService service;

    private ThreadPoolManager() {
        // 初始化线程池
        // One thread: the print tasks share one printer, so each slip is printed whole before the
        // next one starts. Further tasks wait in the queue.
        service = Executors.newFixedThreadPool(1);
    }

    public static ThreadPoolManager getInstance() {
        return manager;
    }

    public void executeTask(Runnable runnable) {
        service.execute(runnable);
    }

}
