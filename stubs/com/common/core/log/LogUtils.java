/*
 * Replacement of the app's helper toolkit (outside code, not served): logging, handed on to
 * android.util.Log; debug and info lines only while AppConfig.isDebug().
 */
package com.common.core.log;

import android.util.Log;

import com.common.core.AppConfig;

public class LogUtils {

    public static void debug(String tag, String msg) {
        if (AppConfig.isDebug()) Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        if (AppConfig.isDebug()) Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
