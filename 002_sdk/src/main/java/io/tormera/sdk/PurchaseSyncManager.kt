/*
 * Reports every active purchase to analytics as a highest-priority event. A breath-monitor
 * subscription made at construction launches a sync when an app-triggered state shows the app
 * foregrounded and online; the ad callbacks start, stop and cancel it. A config flag can turn
 * syncing off, and an atomic flag stops overlapping runs.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PurchaseSyncManager(
    private val monitor: BreathMonitor,
    private val client: BillingClient2,
    private val analytics: Analytics,
    private val configProvider: ConfigProvider,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) : AdCallbacks {

    /**
     * Makes repeated onShown or onFailed calls no-ops until the other is called.
     */
    private val started = AtomicBoolean(false)
    private val syncing = AtomicBoolean(false)

    private val monitorHandle = monitor.subscribe { state ->
        logger.v("breath - $state")

        // Only an APP-triggered state with the app in the foreground counts; other triggers are
        // ignored.
        val isFirstCall = state.trigger == BreathTrigger.APP
                && state.app.type == AppStateMonitor.State.StateType.FOREGROUND

        if (isFirstCall && state.network.isConnected) {
            CoroutineScope(dispatcher).launch {
                synchronizePurchases()
            }
        }
    }

    // AdCallbacks

    override fun onShown() {
        if (started.getAndSet(true)) return
        monitor.start()
    }

    override fun onFailed() {
        if (!started.getAndSet(false)) return
        monitor.stop()
    }

    override fun onDismiss() {
        // Cancels the construction-time subscription, so no later state starts a sync.
        monitorHandle.cancel()
    }

    suspend fun synchronizePurchases() {
        // Missing meta counts as enabled.
        val enabled = configProvider.getMeta()?.activePurchasesSyncEnabled ?: true
        if (!enabled) return

        // A call made while a sync runs returns at once.
        if (syncing.getAndSet(true)) return

        try {
            for (productType in ProductType.values()) {
                val result = client.queryPurchases(productType)
                // One event per product of each purchase; a null order id becomes an empty string.
                result.items.forEach { item ->
                    item.products.forEach { product ->
                        val event = AnalyticsEvent(
                            namespace = "active_purchase",
                            parameters = mapOf(
                                "product" to product,
                                "type" to productType.value,
                                "order_id" to (item.orderId ?: ""),
                                "purchase_token" to item.purchaseToken,
                                "purchase_timestamp" to item.purchaseTime.toString(),
                                "state" to item.purchaseState.toString(),
                                "quantity" to item.quantity.toString()
                            ),
                            priority = EventPriority.HIGHEST
                        )
                        analytics.track(event)
                    }
                }
            }
        } catch (error: Exception) {
            logger.e("asyncSynchronize - error = $error")
        } finally {
            // Cleared even after an error, so later calls can sync again.
            syncing.set(false)
        }
    }
}
