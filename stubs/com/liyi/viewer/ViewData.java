/*
 * Replacement of ImageViewer's per-picture data (com.liyi.viewer, not served): the size of the
 * loaded picture, as the app reports it.
 */
package com.liyi.viewer;

public class ViewData {

    private float imageWidth;
    private float imageHeight;

    public void setImageWidth(float imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(float imageHeight) {
        this.imageHeight = imageHeight;
    }
}
