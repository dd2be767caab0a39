/*
 * Replacement of ViewAnimator (com.github.florent37:viewanimator, not served): animations of
 * views described fluently, run with the platform's property animators.
 */
package com.github.florent37.viewanimator;

import android.animation.AnimatorSet;
import android.view.View;

public class ViewAnimator {

    final AnimatorSet animatorSet = new AnimatorSet();

    public static AnimationBuilder animate(View... views) {
        return new AnimationBuilder(new ViewAnimator(), views);
    }
}
