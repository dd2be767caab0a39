/*
 * Cache directory for ad data, computed once when the class loads.
 */
package com.mirito.szsports.ad;

import com.common.core.AppConfig;

public class AdConfig {

    public static final String AD_PATH = AppConfig.getAppDir() + "/ad/";

}
