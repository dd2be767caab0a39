/*
 * Replacement of the app's helper toolkit (outside code, not served): app-wide settings.
 */
package com.common.core;

import android.os.Environment;

public class AppConfig {

    private static boolean debug = true;
    private static String appDirName = ".app";

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        AppConfig.debug = debug;
    }

    public static void setAppDirName(String appDirName) {
        AppConfig.appDirName = appDirName;
    }

    /**
     * The app's folder on external storage, without a trailing slash.
     */
    public static String getAppDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appDirName;
    }
}
