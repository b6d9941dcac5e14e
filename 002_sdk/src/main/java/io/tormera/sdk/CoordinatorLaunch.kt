/*
 * Wraps a Coordinator as a suspend function that sends its unsent reports.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

class CoordinatorLaunch(private val coordinator: Coordinator) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        coordinator.sendUnsentReports()
    }
}
