/*
 * Replacement of the app's helper toolkit (outside code, not served): the application base class
 * that keeps the context the other helpers use.
 */
package com.common.core;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

public abstract class BaseApplication extends Application {

    private static BaseApplication context;

    public static Context getContext() {
        return context;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * An id of this device that stays the same between starts.
     */
    public abstract String getUuid();

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
