/*
 * Stand-in for ShareSDK's one-key share (a share service, not served): a list of the targets;
 * picking one completes the share and calls the listeners, backing out cancels it.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

public class OnekeyShare {
    private String title, titleUrl, text, imageUrl, imagePath, url;
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback customizeCallback) {
        this.customizeCallback = customizeCallback;
    }

    public void show(Context context) {
        final Platform[] platforms = {new SinaWeibo(), new QQ(), new QZone()};
        String[] names = {SinaWeibo.NAME, QQ.NAME, QZone.NAME};
        new AlertDialog.Builder(context).setTitle(title)
                .setItems(names, (dialog, which) -> share(platforms[which]))
                .setOnCancelListener(dialog -> {
                    if (callback != null) callback.onCancel(null, Platform.ACTION_SHARE);
                }).show();
    }

    /**
     * Completes as soon as a target is picked, sending nothing and passing an empty result map.
     * ShareSDK's one-key share calls onComplete only after the chosen platform reports the share
     * done.
     */
    private void share(Platform platform) {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setTitleUrl(titleUrl != null ? titleUrl : url);
        params.setText(text);
        params.setImageUrl(imageUrl != null ? imageUrl : imagePath);
        if (customizeCallback != null) customizeCallback.onShare(platform, params);
        if (callback != null) callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
    }
}
