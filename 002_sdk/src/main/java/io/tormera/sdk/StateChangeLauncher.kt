package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StateChangeLauncher(
    private val owner: TormeraAdViewModel
) : (BreathState) -> Unit {

    // Handles each state change in a new coroutine on the owner's dispatcher
    override fun invoke(state: BreathState) {
        // A new scope is built on every call, so no shared job links successive launches.
        CoroutineScope(owner.mainDispatcher).launch { AdLoadCoroutine(owner, state).run() }
    }

}
