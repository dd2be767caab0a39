package com.mirito.szsports.ad;

import com.hualong.framework.LibConfig;

public class AdConstant {
    /**
     * Cache folder for launch-image JSON, one file named by ad id.
     */
    public static final String AD_PATH = LibConfig.getCacheRootFolder() + "/ad/";
}
