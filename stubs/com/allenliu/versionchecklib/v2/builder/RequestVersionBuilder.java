/*
 * Replacement of AllenVersionChecker (com.allenliu.versionchecklib, not served): the version
 * request.
 */
package com.allenliu.versionchecklib.v2.builder;

import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

/**
 * Takes only the URL; the library's builder also takes a request method, parameters and headers.
 */
public class RequestVersionBuilder {
    String requestUrl;

    public RequestVersionBuilder setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    public DownloadBuilder request(RequestVersionListener listener) {
        return new DownloadBuilder(requestUrl, listener);
    }
}
