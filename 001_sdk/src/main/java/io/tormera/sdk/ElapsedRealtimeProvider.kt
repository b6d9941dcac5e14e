/*
 * Exposes the device's elapsed-realtime clock, in milliseconds since boot, as a function.
 */
package io.tormera.sdk

import android.os.SystemClock

internal object ElapsedRealtimeProvider : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
