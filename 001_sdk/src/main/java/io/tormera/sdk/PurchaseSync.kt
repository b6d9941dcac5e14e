/*
 * On construction, subscribes to the ad view monitor and starts synchronizePurchases on the given
 * dispatcher whenever a connected app-foreground state arrives. The AdCallbacks hooks pause the
 * monitor when an ad loads and resume it when the ad is shown. onFailed drops the subscription, so
 * no later foreground event starts a sync. Each sync walks every ProductType and sends one
 * active-purchase event per product in each fetched purchase. The syncing flag keeps overlapping
 * calls from running together.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports the user's active purchases to analytics when the app comes to the foreground,
 * unless the config turns this off.
 */
internal class PurchaseSync(
    private val monitor: AdViewMonitor,
    private val client: BillingClientWrapper,
    private val analytics: AdSession,
    private val configProvider: ConfigProvider,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : AdCallbacks {

    private val started = AtomicBoolean(false)
    /**
     * Stays true for the length of one sync; a call that arrives meanwhile returns at once and is
     * not queued.
     */
    private val syncing = AtomicBoolean(false)
    private val monitorSubscription: Subscription

    init {
        monitorSubscription = monitor.subscribe { state ->
            logger.log("breath - $state")
            // Only app-sourced foreground events with a connection start a sync.
            if (state.trigger == BreathTrigger.APP && state.app.type == AppStateMonitor.State.StateType.FOREGROUND) {
                // This class never retries an offline foreground; the next connected foreground
                // event starts the sync.
                if (!state.network.isConnected) {
                    logger.log("onAppStateChanged - not connected")
                } else {
                    logger.log("onAppStateChanged - synchronizing")
                    CoroutineScope(dispatcher).launch {
                        synchronizePurchases()
                    }
                }
            } else {
                logger.log("onAppStateChanged - not foreground")
            }
        }
    }

    override fun onLoaded() {
        // Pairs pause with resume: repeated onLoaded calls pause the monitor once, and onShown
        // acts only after a pause.
        val wasStarted = started.getAndSet(true)
        if (wasStarted) {
            return
        }
        monitor.pause()
    }

    override fun onShown() {
        val isStarted = started.getAndSet(false)
        if (!isStarted) {
            return
        }
        monitor.resume()
    }

    override fun onFailed() {
        logger.log("onCompleted")
        // After this no monitor states arrive, though synchronizePurchases can still be called
        // directly.
        monitorSubscription.unsubscribe()
    }

    suspend fun synchronizePurchases() {
        // Sync is on unless the config explicitly turns it off.
        if (configProvider.getConfig()?.activePurchasesSyncEnabled == false) {
            logger.log("synchronizePurchases - disabled")
            return
        }
        if (syncing.getAndSet(true)) {
            logger.log("synchronizePurchases - already syncing")
            return
        }
        try {
            // Any exception from a fetch or a trackEvent ends the whole loop, including the
            // product types not yet fetched, and events already sent stay sent.
            for (productType in ProductType.values()) {
                val purchases = client.fetchActivePurchases(productType)
                for (purchase in purchases.purchases) {
                    for (product in purchase.products) {
                        analytics.trackEvent(
                            AnalyticEventMeta.PurchaseEvents.createActivePurchase(
                                product,
                                productType,
                                purchase.orderId,
                                purchase.purchaseToken,
                                purchase.purchaseTime,
                                purchase.purchaseState,
                                purchase.quantity,
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            logger.log("asyncSynchronize - error = $e")
        } finally {
            // Cleared even after an error, so the next foreground event can sync again.
            syncing.set(false)
        }
    }
}
