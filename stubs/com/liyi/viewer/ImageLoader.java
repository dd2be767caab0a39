/*
 * Replacement of ImageViewer's image loader interface (com.liyi.viewer, not served): the app loads
 * each page's picture itself.
 */
package com.liyi.viewer;

import android.widget.ImageView;

public interface ImageLoader {

    void displayImage(int position, Object src, ImageView view);
}
