package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StateCollector(val host: AdViewModel) : (AppState) -> Unit {

    override fun invoke(state: AppState) {
        // Each state gets a new scope on host.mainDispatcher that nothing cancels.
        CoroutineScope(host.mainDispatcher).launch {
            stateChange(host, state)
        }
    }
}
