/*
 * Display modes an ad view can be set to; AdBaseView starts with null.
 */
package com.mirito.szsports.ad;

/**
 * 显示类型
 */
public enum AdDisplayType {
    ONCE,         //单次
    LOOP,
    ONCE_OR_LOOP,
    REPEAT
}
