/*
 * Three ad kinds; unlike AdFormat, this includes BANNER.
 */
package io.tormera.sdk;

public enum AdType {
    REWARDED,
    INTERSTITIAL,
    BANNER;
}
