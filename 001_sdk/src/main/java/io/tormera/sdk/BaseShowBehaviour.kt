/*
 * Shared show flow for fullscreen ads. handleAction reports a click event when the global config
 * enables it, drops any stored pending action and hands the action to the superclass.
 * observeAppState subscribes to app state changes and forwards the states it keeps to
 * handleStateChange on the dispatcher, and it keeps the subscription so cancelPending can dispose
 * of it. A pending action lives in an atomic reference from storePendingAction until handleAction
 * or cancelPending clears it.
 */
package io.tormera.sdk

import android.app.Activity
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseShowBehaviour(
    behaviourContext: MediationController,
    logger: Logger,
) : BannerAdInstance(behaviourContext, logger), FullscreenBehaviour {
    class PendingAction(
        val activity: Activity,
        val action: ActionEvent,
    )

    private val listener = behaviourContext.listener
    private val pendingAction = AtomicReference<PendingAction?>(null)
    private var cancelAction: AppStateObserver.PurchaseFlowCallback? = null
    private var completed: Boolean = false

    override fun handleAction(
        activity: Activity,
        action: ActionEvent,
        clickSource: ClickSource,
        completion: (purchaseResult: PurchaseResult) -> Unit,
    ) {
        // A missing global config gives an empty list, so no click event is sent.
        val allowedActions = configHolder.globalConfig?.enabledEvents ?: arrayListOf()
        // Entries are matched against the lowercase name, so an entry of "click" enables the event
        // and "CLICK" does not.
        if ("CLICK".lowercase(Locale.ROOT) in allowedActions) {
            val eventType = "CLICK".lowercase(Locale.ROOT)
            listener.onShowAction(
                TormeraAdEventInfo(
                    adSession.ad.id,
                    adSession.placementId,
                    adSession.format.name,
                    newEventId(),
                    adSession.ad.creativeId,
                    eventType,
                    adSession.ad.campaign.id,
                    adSession.ad.campaign.name,
                )
            )
        }
        // The action now being handled replaces any stored pending action.
        pendingAction.set(null)

        super.handleAction(activity, action, clickSource, completion)
    }

    override fun onConnected() {
        logger.log("onCompletion - isConnected = ${isConnected()}")
        completed = true
    }

    override fun observeAppState(completion: (activity: Activity, purchaseResult: PurchaseResult) -> Unit) {
        if (isConnected()) connect()

        // The handle is kept so that cancelPending can stop further states from arriving.
        cancelAction = appStateObserver.observe { state ->
            when {
                // Background states are dropped, and states from the app pass only when their
                // trigger is OTHER.
                state.status.lifecycle == AppStateMonitor.Status.Lifecycle.BACKGROUND -> return@observe
                state.origin == StateOrigin.APP &&
                    state.status.trigger != AppStateMonitor.Status.Trigger.OTHER -> return@observe
            }

            // Each accepted state starts its own coroutine, so handling does not block the
            // observer callback.
            CoroutineScope(dispatcher).launch {
                handleStateChange(state, completion)
            }
        }
    }

    override fun prepareShow(activity: Activity, clickSource: ClickSource) {
        CoroutineScope(backgroundContext).launch {
            logger.log("prepare - completed = $completed, isConnected = ${isConnected()}, clickSource = $clickSource")
            handleClick(clickSource)
            // The activity is finished on the dispatcher, and only after handleClick returns.
            withContext(dispatcher) { activity.finish() }
        }
    }

    override fun storePendingAction(activity: Activity, action: ActionEvent) {
        pendingAction.set(PendingAction(activity, action))
    }

    fun ShowError.reportError() {
        // A close forced by the application counts as a completed show, not as a failure.
        if (type == ShowError.Type.FORCE_CLOSED_BY_APPLICATION) {
            listener.onShowCompleted(currentAdInfo())
        } else {
            listener.onShowFailed(currentAdInfo(), this)
        }
    }

    override fun cancelPending() {
        cancelAction?.dispose()
        pendingAction.set(null)
    }
}
