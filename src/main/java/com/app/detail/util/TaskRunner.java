/*
 * One shared instance pairs a cached thread pool with a main-looper Handler. The pool starts
 * threads as needed, so background tasks may run at the same time and in any order. The Handler
 * runs posted tasks on the UI thread in the order they were posted.
 */
package com.app.detail.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a background thread and posts results back to the UI thread.
 */
public class TaskRunner {

    private static final TaskRunner INSTANCE = new TaskRunner();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static TaskRunner getInstance() {
        return INSTANCE;
    }

    public void runInBackground(Runnable task) {
        executor.execute(task);
    }

    public void runOnUiThread(Runnable task) {
        uiHandler.post(task);
    }
}
