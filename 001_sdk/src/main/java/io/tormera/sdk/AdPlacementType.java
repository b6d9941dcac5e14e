/*
 * Enumerates three ad placement kinds: primary, secondary and monetization.
 */
package io.tormera.sdk;

public enum AdPlacementType {
    PRIMARY,
    SECONDARY,
    MONETIZATION
}
