/*
 * Holds AD_PATH, the ad file directory under the app directory.
 */
package com.mirito.szsports.ad;

import com.common.core.AppConfig;

public class AdConstant {
    public static final String AD_PATH = AppConfig.getAppDir() + "/ad/";
}
