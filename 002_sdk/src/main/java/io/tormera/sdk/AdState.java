/*
 * Five lifecycle states: LOADING, LOADED and SHOWING, plus IDLE and FAILED.
 */
package io.tormera.sdk;

public enum AdState {
    LOADING,
    LOADED,
    SHOWING,
    IDLE,
    FAILED;
}
