/*
 * Replacement of the app's helper toolkit (outside code, not served): Serializable objects kept
 * as files in the app's private files folder, one file per key.
 */
package com.common.core.util;

import android.content.Context;

import com.common.core.log.LogUtils;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectCacheUtils {

    public static boolean saveObject(Context context, Serializable object, String key) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE))) {
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            LogUtils.error("ObjectCacheUtils", e.getMessage(), e);
            return false;
        }
    }

    public static boolean hasObject(Context context, String key) {
        return context.getFileStreamPath(key).exists();
    }

    public static boolean removeObject(Context context, String key) {
        return context.deleteFile(key);
    }

    public static boolean isObjectReadable(Context context, String key) {
        File file = context.getFileStreamPath(key);
        return file.isFile() && file.canRead();
    }

    public static Object readObject(Context context, String key) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(key))) {
            return in.readObject();
        } catch (Exception e) {
            LogUtils.error("ObjectCacheUtils", e.getMessage(), e);
            return null;
        }
    }
}
