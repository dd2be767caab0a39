/*
 * Abstract frame layout that holds an ad's settings and starts loading it. loadAd builds an
 * AdLoadTask with this view as both target and listener, so subclasses receive onAdLoadStart and
 * onAdLoaded. The id must be set before loading; the load mode is optional.
 */
package com.mirito.szsports.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.common.core.log.LogUtils;

public abstract class AdBaseView extends FrameLayout implements AdLoadTask.AdLoadListener {

    private final String logTag = getClass().getSimpleName();
    private final int displayDuration = 5000;
    private String adid;       //广告ID
    private AdLoadTask loadTask = null;         //广告加载任务
    private AdLoadTask.AdLoadMode adLoadMode;
    private AdAnimation adAnimation = AdAnimation.ANIMATION_RANDOM; //动画效果
    private AdDisplayType displayType = null; //显示模式
    private boolean fitCenter = true;         //图片居中

    public AdBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdBaseView(Context context) {
        super(context);
    }

    /**
     * Cancels any running task so only the newest load reports back, and builds a new one because
     * an AsyncTask can run only once. A null id throws inside the try and is only logged, so
     * nothing loads.
     */
    public void loadAd() {
        try {
            String adid = getAdid();
            if (adid == null)
                throw new RuntimeException("adid can't be null");

            if (loadTask != null) loadTask.cancel(true);
            loadTask = new AdLoadTask(this, adid);
            loadTask.setListener(this);
            // Without a mode the task keeps its own default, MODE_PRELOAD.
            if (adLoadMode != null) loadTask.setLoadMode(adLoadMode);
            loadTask.execute();
        } catch (Exception e) {
            LogUtils.error(logTag, e.getMessage(), e);
        }
    }

    public AdAnimation getAdAnimation() {
        return adAnimation;
    }

    public AdLoadTask.AdLoadMode getAdLoadMode() {
        return adLoadMode;
    }

    public String getAdid() {
        return adid;
    }

    public AdDisplayType getDisplayType() {
        return displayType;
    }

    public void setAdAnimation(AdAnimation adAnimation) {
        this.adAnimation = adAnimation;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public void setDisplayType(AdDisplayType displayType) {
        this.displayType = displayType;
    }

    public void setFitCenter(boolean fitCenter) {
        this.fitCenter = fitCenter;
    }

    public void setAdLoadMode(AdLoadTask.AdLoadMode adLoadMode) {
        this.adLoadMode = adLoadMode;
    }

}
