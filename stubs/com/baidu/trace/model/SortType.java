/*
 * Replacement of Baidu's trace SDK (the track server, not served): order of track points.
 */
package com.baidu.trace.model;

public enum SortType {
    asc, desc
}
