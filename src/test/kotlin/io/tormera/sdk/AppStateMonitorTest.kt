/*
 * Drives AppStateMonitor from a hand-stepped LifecycleRegistry and records each State it
 * publishes. The monitor gets Dispatchers.Unconfined, and the list is read right after the events
 * without any wait. The reason set before leaving labels both the background and the following
 * foreground. The next trip falls back to OTHER, and nothing is reported after stop().
 */
package io.tormera.sdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.internal.monitor.AppStateMonitor.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStateMonitorTest {

    /**
     * Exposes its registry, so the test can move the lifecycle one event at a time.
     */
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
    }

    @Test
    fun theReasonSetBeforeLeavingLabelsTheTripAndIsThenCleared() = runBlocking {
        val owner = Owner()
        val monitor = AppStateMonitor(TaggedLogger("AppStateMonitorTest"), Dispatchers.Unconfined, owner)
        val heard = mutableListOf<State>()
        // Subscribing before start() means no state published after start is missed.
        monitor.subscribe { heard += it }
        monitor.start()

        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START) // first start: recorded, not reported
        monitor.reason = State.Reason.WEB_SHOP
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        monitor.stop()
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START) // no longer observed

        assertEquals(
            listOf(
                State(State.StateType.BACKGROUND, State.Reason.WEB_SHOP),
                State(State.StateType.FOREGROUND, State.Reason.WEB_SHOP),
                State(State.StateType.BACKGROUND, State.Reason.OTHER),
            ),
            heard,
        )
    }
}
