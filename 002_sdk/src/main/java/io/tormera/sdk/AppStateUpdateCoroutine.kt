/*
 * Applies a BreathState event to a BannerAdRoller. A move to the background stops active rolling.
 * A return to the foreground restarts rolling once the roller is ready and its preconditions pass.
 * A network event in the foreground rechecks preconditions while rolling. Separately, a connected
 * network in the foreground resets every ad view's button to IDLE.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor

internal class AppStateUpdateCoroutine(
    private val event: BreathState,
    private val session: BannerAdRoller
) {

    fun run() {
        if (event.trigger == BreathTrigger.APP) {
            val stateType = event.app.type
            if (stateType == AppStateMonitor.State.StateType.BACKGROUND) {
                session.isForeground = false
                if (session.rollingActive.get()) {
                    // hasView becomes true only if rolling was active when the app left the
                    // foreground; the foreground branch clears it after isReady passes.
                    session.hasView = true;
                    session.stopRolling()
                }
            } else if (stateType == AppStateMonitor.State.StateType.FOREGROUND) {
                session.isForeground = true
                if (BannerAdRoller.isReady(session)) {
                    session.hasView = false
                    if (session.arePreconditionsValid()) {
                        session.startRolling()
                    }
                }
            }
        }

        if (event.trigger == BreathTrigger.NETWORK) {
            if (event.app.type == AppStateMonitor.State.StateType.FOREGROUND) {
                if (session.rollingActive.get()) {
                    // The Boolean result is ignored here; the check runs only while rolling is
                    // already active.
                    session.arePreconditionsValid()
                }
            }
        }

        // This runs whatever the trigger is, so an APP foreground event with a connected network
        // also resets the buttons.
        if (event.network.isConnected && event.app.type == AppStateMonitor.State.StateType.FOREGROUND) {
            session.adViews.forEach { viewHolder ->
                viewHolder.view.updateButtonState(PressState.IDLE)
            }
        }
    }
}
