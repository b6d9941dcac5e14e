/*
 * Two-value connectivity flag distinguishing online from offline.
 */
package io.tormera.sdk;

public enum ConnectivityState {
   ONLINE,
   OFFLINE;
}
