/*
 * Builds a LaunchImage from the reply JSON. image_5 stays null when info lacks it, because
 * optString is given null as its fallback.
 */
package com.mirito.szsports.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The launch image of a get_launch_image reply, whose info holds the image's address as image_5.
 */
public class LaunchImage implements Serializable {
    private String image_5;

    /**
     * Returns null when the reply has no info.
     */
    public static LaunchImage fromJSON(JSONObject json) {
        JSONObject info = json.optJSONObject("info");
        if (info == null) {
            return null;
        }
        LaunchImage launchImage = new LaunchImage();
        launchImage.image_5 = info.optString("image_5", null);
        return launchImage;
    }

    public String getImage_5() {
        return image_5;
    }
}
