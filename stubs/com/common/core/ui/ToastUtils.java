/*
 * Replacement of the app's helper toolkit (outside code, not served): short toasts from the
 * application context.
 */
package com.common.core.ui;

import android.widget.Toast;

import com.common.core.BaseApplication;

public class ToastUtils {

    public static void show(int resId) {
        Toast.makeText(BaseApplication.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(CharSequence text) {
        Toast.makeText(BaseApplication.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
