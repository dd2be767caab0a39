/*
 * Carries the single ids value, which the class exposes only through its getter and never assigns
 * itself.
 */
package com.mirito.szsports.bean;

import java.io.Serializable;

/**
 * Info body of uploadImages: the ids of the uploaded pictures, comma separated, as createPost
 * takes them.
 */
public class PostImages implements Serializable {
    private String ids;

    public String getIds() {
        return ids;
    }
}
