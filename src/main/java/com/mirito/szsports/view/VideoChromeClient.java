/*
 * Swaps a page's full-screen video in and out for a WebView. The WebView hands its video view to
 * onShowCustomView, which stores it with its callback, hides the non-video layout and adds the
 * view to the video layout; onHideCustomView, which handleBackPress also calls, removes the view
 * and brings the page back. videoView and videoViewCallback are the shared state, and they are
 * non-null together only while a video is shown. The listener, if set, hears true after a show and
 * false after a hide.
 */
package com.mirito.szsports.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's video full screen: the video's custom view goes into the video layout in place of
 * the page, the loading view shows while the video loads, and the listener hears each change.
 * The page's own web view stays where it is under the video layout.
 */
public class VideoChromeClient extends WebChromeClient {

    /**
     * Gets true once a video has taken the screen and false once the page is back.
     */
    public interface FullscreenListener {
        void onFullscreenChange(boolean isFullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    /**
     * May stay null; each call site checks it first.
     */
    private FullscreenListener fullscreenListener;
    /**
     * Set only between a show and a hide, so both methods can test it to ignore repeated calls.
     */
    private View videoView;
    private CustomViewCallback videoViewCallback;

    public VideoChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                             VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setFullscreenListener(FullscreenListener fullscreenListener) {
        this.fullscreenListener = fullscreenListener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second video while one is shown is turned down at once by telling its callback it was
        // hidden, and the first video stays.
        if (videoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        nonVideoLayout.setVisibility(View.INVISIBLE);
        // MATCH_PARENT in both directions makes the video fill the video layout.
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (fullscreenListener != null) fullscreenListener.onFullscreenChange(true);
    }

    @Override
    public void onHideCustomView() {
        // A hide with no video shown, such as a second back press, does nothing.
        if (videoView == null) return;
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // Cleared before the callback runs, so a hide that arrives during that callback returns at
        // once.
        videoView = null;
        if (videoViewCallback != null) videoViewCallback.onCustomViewHidden();
        videoViewCallback = null;
        if (fullscreenListener != null) fullscreenListener.onFullscreenChange(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /**
     * Back leaves full screen first; returns false when there was no video to close.
     */
    public boolean handleBackPress() {
        if (videoView == null) return false;
        onHideCustomView();
        return true;
    }
}
