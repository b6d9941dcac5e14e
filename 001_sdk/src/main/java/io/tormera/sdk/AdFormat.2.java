/*
 * Lists the three ad format constants: rewarded, interstitial and banner.
 */
package io.tormera.sdk;

public enum AdFormat {
    REWARDED,

    INTERSTITIAL,

    BANNER
}
