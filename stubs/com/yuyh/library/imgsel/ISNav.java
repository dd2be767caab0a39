/*
 * Replacement of ImageSelector's entry point (com.yuyh.imgsel, not served): keeps the image
 * loader and opens the list screen for a result.
 */
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;
import com.yuyh.library.imgsel.ui.ISListActivity;

public class ISNav {

    private static ISNav instance;
    private ImageLoader loader;

    public static synchronized ISNav getInstance() {
        if (instance == null) {
            instance = new ISNav();
        }
        return instance;
    }

    public void init(ImageLoader loader) {
        this.loader = loader;
    }

    public void displayImage(Context context, String path, ImageView imageView) {
        if (loader != null) {
            loader.displayImage(context, path, imageView);
        }
    }

    /** The picked paths come back in the result's "result" string array list. */
    public void toListActivity(Activity source, ISListConfig config, int reqCode) {
        Intent intent = new Intent(source, ISListActivity.class);
        intent.putExtra(ISListActivity.INTENT_CONFIG, config);
        source.startActivityForResult(intent, reqCode);
    }
}
