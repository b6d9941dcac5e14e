/*
 * AdCallbacks that forwards each onShown, onLoaded and onFailed call to every wrapped callback in
 * list order; an exception from one stops the rest.
 */
package io.tormera.sdk

internal data class DataSynchronizerGroup(
    private val synchronizers: List<AdCallbacks>,
) : AdCallbacks {

    override fun onShown() {
        for (sync in synchronizers) {
            sync.onShown()
        }
    }

    override fun onLoaded() {
        for (sync in synchronizers) {
            sync.onLoaded()
        }
    }

    override fun onFailed() {
        for (sync in synchronizers) {
            sync.onFailed()
        }
    }
}
