/*
 * Replacement of Baidu's trace SDK (the track server, not served): how the entity moves.
 */
package com.baidu.trace.model;

public enum TransportMode {
    driving, riding, walking
}
