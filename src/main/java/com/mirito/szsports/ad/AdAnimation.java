/*
 * Animation choices an ad view can hold; AdBaseView defaults to ANIMATION_RANDOM.
 */
package com.mirito.szsports.ad;

/**
 * 动画效果
 */
public enum AdAnimation {
    ANIMATION_RANDOM, ANIMATION_NONE, ANIMATION_PUSH_UP, ANIMATION_PUSH_LEFT
}
