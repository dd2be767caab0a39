/*
 * Base frame view that loads an ad for its adid through an AdLoadTask and registers itself as that
 * task's listener. The setters configure the id, animation, display type, fit and load mode before
 * start. start replaces any running task and stop cancels it.
 */
package com.mirito.szsports.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.common.core.log.LogUtils;

public abstract class BaseAdView extends FrameLayout implements AdLoadTask.AdLoadListener {

    private final String TAG = getClass().getSimpleName();
    private final int DEFAULT_SHOW_TIME = 1000 * 5;
    private String adid;
    private AdLoadTask task = null;

    private AdAnimation adAnimation = AdAnimation.ANIMATION_RANDOM;
    private AdDisplayType displayType = null;

    private boolean isFitCenter = true;

    /**
     * Null unless set, in which case start leaves the task's own load mode in place.
     */
    private AdLoadTask.AdLoadMode mAdLoadMode;

    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getAdid() {
        return adid;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public AdAnimation getAdAnimation() {
        return adAnimation;
    }

    public void setAdAnimation(AdAnimation animation) {
        this.adAnimation = animation;
    }

    public AdDisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(AdDisplayType displayType) {
        this.displayType = displayType;
    }

    public boolean isFitCenter() {
        return isFitCenter;
    }

    public void setFitCenter(boolean isFitCenter) {
        this.isFitCenter = isFitCenter;
    }

    public AdLoadTask.AdLoadMode getAdLoadMode() {
        return mAdLoadMode;
    }

    public void setAdLoadMode(AdLoadTask.AdLoadMode mAdLoadMode) {
        this.mAdLoadMode = mAdLoadMode;
    }

    public void start() {
        try {
            String aid = getAdid();
            // A missing id throws here, but the catch below logs it, so start returns without
            // loading.
            if (aid == null) {
                throw new RuntimeException("adid can't be null");
            }
            // Cancels the earlier task before replacing it, since only the newest task is kept in
            // the field and stop could not reach the old one afterwards.
            if (task != null) {
                task.cancel(true);
            }
            task = new AdLoadTask(this, aid);
            task.setListener(this);
            if (mAdLoadMode != null) {
                task.setLoadMode(mAdLoadMode);
            }
            task.execute();
        } catch (Exception e) {
            LogUtils.error(TAG, e.getMessage(), e);
        }
    }

    public void stop() {
        // Does nothing before the first start; the field keeps the task, so a later start cancels
        // it again without effect.
        if (task != null) {
            task.cancel(true);
        }
    }

}
