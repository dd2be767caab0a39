/*
 * Replacement of ViewAnimator (com.github.florent37:viewanimator, not served): what to animate,
 * how long (3 s unless told) and what to call at the end.
 */
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class AnimationBuilder {

    private final ViewAnimator viewAnimator;
    private final View[] views;
    private final List<Animator> animators = new ArrayList<>();
    private long duration = 3000;
    private Interpolator interpolator;
    private AnimationListener.Stop stopListener;

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        this.viewAnimator = viewAnimator;
        this.views = views;
    }

    public AnimationBuilder translationY(float... y) {
        for (View view : views) {
            animators.add(ObjectAnimator.ofFloat(view, "translationY", y));
        }
        return this;
    }

    public AnimationBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationBuilder interpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public AnimationBuilder onStop(AnimationListener.Stop stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public ViewAnimator start() {
        viewAnimator.animatorSet.playTogether(animators);
        viewAnimator.animatorSet.setDuration(duration);
        if (interpolator != null) {
            viewAnimator.animatorSet.setInterpolator(interpolator);
        }
        if (stopListener != null) {
            viewAnimator.animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    stopListener.onStop();
                }
            });
        }
        viewAnimator.animatorSet.start();
        return viewAnimator;
    }
}
