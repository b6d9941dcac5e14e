/*
 * Turns lifecycle start and stop events of the given LifecycleOwner into foreground and background
 * State values, and passes them to notifyObservers while observing is true. A caller can set
 * reason before sending the user out of the app. ON_STOP stamps that reason on the background
 * state, and the next ON_START stamps it on the foreground state and resets it to OTHER. start
 * registers through AppStateObserverLambda, and stop unregisters on the main dispatcher.
 */
package io.tormera.sdk.internal.monitor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.tormera.sdk.AppStateObserverLambda
import io.tormera.sdk.LoggedHandler
import io.tormera.sdk.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class AppStateMonitor(
    private val logger: Logger,
    val mainDispatcher: CoroutineDispatcher,
    val lifecycleOwner: LifecycleOwner,
) : LoggedHandler<AppStateMonitor.State>(logger), LifecycleEventObserver {
    /**
     * Gates every notification; getAndSet in stop means only the first of several stop calls does
     * the teardown.
     */
    val observing = AtomicBoolean(false)
    private var started = false

    /**
     * The reason stamped on the next state change; set before the SDK sends the user out of the
     * app (web shop, app sheet).
     */
    @Volatile
    var reason = State.Reason.OTHER
    /**
     * Starts as FOREGROUND/OTHER, since reason is initialized just before it.
     */
    var state = State(type = State.StateType.FOREGROUND, reason = reason)
        private set

    internal data class State(val type: StateType, val reason: Reason) {
        enum class StateType {
            FOREGROUND,
            BACKGROUND,
            ;

            val label: String =
                this.name.lowercase()
        }

        enum class Reason {
            APP_SHEET,
            WEB_SHOP,
            OTHER,
            ;

            val label: String =
                this.name.lowercase()
        }
    }

    /**
     * Adds the lifecycle observer; runs on the main dispatcher (see [AppStateObserverLambda]).
     */
    suspend fun start() = coroutineScope {
        AppStateObserverLambda(this@AppStateMonitor)(this)
    }

    fun stop() {
        // Runs fire-and-forget on a new scope, so stop returns before the observer is removed.
        CoroutineScope(mainDispatcher).launch {
            if (!observing.getAndSet(false)) return@launch

            started = false

            lifecycleOwner.lifecycle.removeObserver(this@AppStateMonitor)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                // Example: reason is WEB_SHOP, then ON_STOP gives BACKGROUND/WEB_SHOP, and this
                // ON_START gives FOREGROUND/WEB_SHOP while reason drops back to OTHER.
                val savedReason = reason

                reason = State.Reason.OTHER
                state = State(type = State.StateType.FOREGROUND, reason = savedReason)
                // The first start only marks the monitor as started; later starts are reported.
                if (!started) {
                    started = true
                } else if (observing.get()) {
                    notifyObservers(state)
                }
            }
            Lifecycle.Event.ON_STOP -> {
                if (observing.get()) {
                    state = State(type = State.StateType.BACKGROUND, reason = reason)

                    notifyObservers(state)
                }
            }
            else -> {
                // NOP
            }
        }
    }
}
