/*
 * Three stages in declaration order: initial, acknowledged and done.
 */
package io.tormera.sdk;

public enum ProcessStage {
    INITIAL,
    ACKNOWLEDGED,
    DONE;
}
