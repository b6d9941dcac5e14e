/*
 * Two-valued enum that separates NETWORK from APP as the target of a click.
 */
package io.tormera.sdk;

public enum ClickTarget {
    NETWORK,
    APP
}
