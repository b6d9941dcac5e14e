/*
 * Lists two formats, rewarded and interstitial; BANNER appears only in AdType.
 */
package io.tormera.sdk;

public enum AdFormat {
    REWARDED,
    INTERSTITIAL;
}
