/*
 * Replacement of AllenVersionChecker (com.allenliu.versionchecklib, not served): reads the version
 * reply; returning null means there is nothing to update.
 */
package com.allenliu.versionchecklib.v2.callback;

import com.allenliu.versionchecklib.v2.builder.UIData;

public interface RequestVersionListener {
    UIData onRequestVersionSuccess(String result);

    void onRequestVersionFailure(String message);
}
