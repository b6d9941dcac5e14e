/*
 * Enumerates three button kinds, PRIMARY, SECONDARY and INSTALL, with no attached data.
 */
package io.tormera.sdk;

public enum ButtonType {
    PRIMARY,
    SECONDARY,
    INSTALL
}
