/*
 * Replacement of the app's helper toolkit (outside code, not served): the shared background
 * threads, handed on to the platform's AsyncTask pool.
 */
package com.common.core;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;

public class ThreadPool {

    public static ExecutorService getExecutor() {
        return (ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR;
    }
}
