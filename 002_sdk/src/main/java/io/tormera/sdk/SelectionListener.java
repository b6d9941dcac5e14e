/*
 * Callback that reports a selection change as an int and a boolean.
 */
package io.tormera.sdk;

public interface SelectionListener {
    void onSelectionChanged(int i, boolean z);
}
