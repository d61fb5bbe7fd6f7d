// Stand-in for the Youzan web cache's TaskDispatcher: runs tasks one after another on a thread.
package com.youzan.spiderman.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskDispatcher {
    private static TaskDispatcher sInstance;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized TaskDispatcher getInstance() {
        if (sInstance == null) {
            sInstance = new TaskDispatcher();
        }
        return sInstance;
    }

    public void submit(Runnable task) {
        mExecutor.execute(task);
    }
}
