package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor

/**
 * Groups what started the breath with the network and app state.
 */
internal data class BreathState(
    val trigger: BreathTrigger,
    val network: NetworkMonitor.State,
    val app: AppStateMonitor.State
)

/**
 * The monitor whose change produced a [BreathState].
 */
internal enum class BreathTrigger {
    APP,
    NETWORK,
}
