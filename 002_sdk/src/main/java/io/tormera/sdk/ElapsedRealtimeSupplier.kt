/*
 * Supplies milliseconds elapsed since device boot, callable as a plain function.
 */
package io.tormera.sdk

import android.os.SystemClock

internal object ElapsedRealtimeSupplier : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
