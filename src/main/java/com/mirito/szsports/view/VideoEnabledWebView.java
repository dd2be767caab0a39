/*
 * Adds nothing to WebView except its code and layout constructors. VideoChromeClient takes it as
 * the page view.
 */
package com.mirito.szsports.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The page's WebView, whose HTML5 videos VideoChromeClient shows full screen.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
