/*
 * Replacement of ViewAnimator (com.github.florent37:viewanimator, not served): what is called
 * when an animation stops.
 */
package com.github.florent37.viewanimator;

public interface AnimationListener {

    interface Stop {
        void onStop();
    }
}
