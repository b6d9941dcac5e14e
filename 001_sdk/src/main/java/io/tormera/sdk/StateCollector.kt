/*
 * Callable that relays each BreathState to stateChange in a new coroutine on the host's main
 * dispatcher.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StateCollector(val host: AdViewModel) : (BreathState) -> Unit {

    override fun invoke(state: BreathState) {
        CoroutineScope(host.mainDispatcher).launch {
            stateChange(host, state)
        }
    }
}
