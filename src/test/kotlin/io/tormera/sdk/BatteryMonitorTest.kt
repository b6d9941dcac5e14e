/*
 * Feeds battery-changed intents straight to BatteryLevelReceiver and checks which States
 * BatteryMonitor publishes. Level is scaled to a percentage, the status becomes a flag, and a
 * broadcast equal to the last state is not published again.
 */
package io.tormera.sdk

import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatteryMonitorTest {

    /**
     * Only level, scale and status are set.
     */
    private fun battery(level: Int, scale: Int, status: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, scale)
        .putExtra(BatteryManager.EXTRA_STATUS, status)

    @Test
    fun broadcastsBecomeStatesAndRepeatsAreDropped() {
        val monitor = BatteryMonitor(TaggedLogger("BatteryMonitorTest"))
        val receiver = BatteryMonitor.BatteryLevelReceiver(monitor)
        val heard = mutableListOf<BatteryMonitor.State>()
        monitor.subscribe { heard += it }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()

        // 37 of scale 200 becomes 18 (18.5 truncated), and status FULL gives true. The identical
        // second broadcast is dropped, and 80 of 100 while discharging gives (80, false).
        receiver.onReceive(context, battery(37, 200, BatteryManager.BATTERY_STATUS_FULL))
        receiver.onReceive(context, battery(37, 200, BatteryManager.BATTERY_STATUS_FULL))
        receiver.onReceive(context, battery(80, 100, BatteryManager.BATTERY_STATUS_DISCHARGING))

        assertEquals(listOf(BatteryMonitor.State(18, true), BatteryMonitor.State(80, false)), heard)
        assertEquals(BatteryMonitor.State(80, false), monitor.lastState)
    }
}
