/*
 * Follows battery level and charging state from the sticky ACTION_BATTERY_CHANGED broadcast and
 * hands changes to observers. registerReceiver and unregisterReceiver run on mainDispatcher and
 * toggle the receiver through the registered flag. BatteryLevelReceiver turns each intent into a
 * percentage and charging flag for its SelectionListener. The monitor implements that listener
 * itself, dropping repeats before notifyObservers.
 */
package io.tormera.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BatteryMonitor(
    val logger: Logger
) : LoggedHandler<BatteryMonitor.State>(logger), SelectionListener {

    internal data class State(
        val percentage: Int,
        val isCharging: Boolean
    )

    /**
     * context, batteryLevelReceiver and mainDispatcher must be set before registerReceiver or
     * unregisterReceiver runs, or reading them throws UninitializedPropertyAccessException inside
     * the coroutine.
     */
    lateinit var context: Context
    lateinit var batteryLevelReceiver: BatteryLevelReceiver
    lateinit var mainDispatcher: CoroutineDispatcher

    /**
     * Because of getAndSet, a second registerReceiver returns early, and so does an
     * unregisterReceiver with no registration before it.
     */
    val registered = AtomicBoolean(false)
    var lastState: State? = null

    fun registerReceiver() {
        CoroutineScope(mainDispatcher).launch {
            if (registered.getAndSet(true)) return@launch
            logger.log { "Registering battery receiver" }
            val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            context.registerReceiver(batteryLevelReceiver, intentFilter)
        }
    }

    fun unregisterReceiver() {
        CoroutineScope(mainDispatcher).launch {
            if (!registered.getAndSet(false)) return@launch
            logger.log { "Unregistering battery receiver" }
            context.unregisterReceiver(batteryLevelReceiver)
        }
    }

    override fun onSelectionChanged(percentage: Int, charging: Boolean) {
        // This is copied to a local so the null check smart-casts; an unchanged percentage and
        // charging pair is dropped.
        val lastState = lastState
        if (
            lastState != null &&
            lastState.percentage == percentage &&
            lastState.isCharging == charging
        ) {
            return
        }

        logger.log { "onSelectionChanged: percentage=$percentage, isCharging=$charging" }
        val newValue = State(percentage, charging)
        this.lastState = newValue
        notifyObservers(newValue)
    }

    class BatteryLevelReceiver(
        val listener: SelectionListener
    ) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // The value is computed in float and then truncated: level 45 and scale 50 give 4500 /
            // 50.0 = 90.
            val batteryPercentage = (level * 100 / scale.toFloat()).toInt()

            val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A full battery also counts as charging.
            val isCharging: Boolean = status in listOf(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL)

            listener.onSelectionChanged(batteryPercentage, isCharging)
        }
    }
}
