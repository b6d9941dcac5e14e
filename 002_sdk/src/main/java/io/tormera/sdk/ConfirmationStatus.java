/*
 * Three confirmation stages, declared as initial, acknowledged, then done.
 */
package io.tormera.sdk;

public enum ConfirmationStatus {
   INITIAL,
   ACKNOWLEDGED,
   DONE;
}
