package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class PurchaseTapLauncher(
    private val chaserAdController: ChaserAdManager,
    private val visibleFlow: MutableStateFlow<Boolean>,
    private val actionHandler: MonetizationActionHandler2,
    private val activity: Activity,
    private val offers: List<Reward>,
) {
    suspend fun perform() {
        // The controller is marked closed and visibility raised before the tap action starts.
        chaserAdController.closed = true
        visibleFlow.emit(true)
        actionHandler.processOnlineClickActionLoop(activity, GestureType.TAP, offers) {
            // Follow-up work runs on the controller's own dispatcher once the action completes:
            // the reminder hides and its offers are processed, as on close.
            CoroutineScope(chaserAdController.mainDispatcher).launch {
                chaserAdController.processItems(offers)
            }
        }
    }
}
