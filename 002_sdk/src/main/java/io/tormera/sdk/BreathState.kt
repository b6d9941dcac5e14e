package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor

/**
 * Groups what started the breath with the network and app state.
 */
data class BreathState(
    val trigger: BreathTrigger,
    val network: NetworkMonitor.ForegroundInfo,
    val app: AppStateMonitor.AppState
)
