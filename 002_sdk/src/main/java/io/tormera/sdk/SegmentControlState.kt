/*
 * Enumerates segment-control states; beautified() gives each constant's name in lowercase, e.g.
 * applied.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
enum class SegmentControlState {
    /**
     * SegmentControl was not loaded yet
     */
    NOT_READY,

    APPLIED,

    EXECUTED,

    NOT_NEEDED,

    NOT_NEEDED_IAP_PENDING;

    fun beautified() = name.lowercase()
}
