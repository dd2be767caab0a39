/*
 * Replacement of ImageSelector's image loader interface (com.yuyh.imgsel, not served): the app
 * loads the list screen's thumbnails itself.
 */
package com.yuyh.library.imgsel.common;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {

    void displayImage(Context context, String path, ImageView imageView);
}
