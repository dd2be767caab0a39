/*
 * Replacement of the app's helper toolkit (outside code, not served): the app's folders, handed on
 * to the platform's.
 */
package com.common.core.util;

import android.os.Environment;

import com.common.core.BaseApplication;

public class StorageUtils {

    public static String getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public static String getCacheDir() {
        return BaseApplication.getContext().getCacheDir().getAbsolutePath();
    }
}
