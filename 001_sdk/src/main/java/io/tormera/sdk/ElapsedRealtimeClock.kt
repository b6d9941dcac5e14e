/*
 * Clock returning milliseconds since boot, unaffected by wall-clock changes.
 */
package io.tormera.sdk

import android.os.SystemClock

object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
