/*
 * Public mutable fields carry a version code string, description and url.
 */
package com.mirito.szsports.bean;

import java.io.Serializable;

public class VersionBean implements Serializable {

    public String versioncode;
    public String desc;
    public String url;
}
