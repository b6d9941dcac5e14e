/*
 * Keeps at most one web-view app sheet per target package, built from ads with purchaseStatus 2
 * and keyed by package name. It renders a cached sheet as a Composable only while that sheet is
 * loaded or showing. addItems fills the cache, and removeItems launches a sequential refresh of
 * the matching sheets on the IO dispatcher. discard resets entries and evicts them. Adding,
 * removing and rendering are all gated by the config's enabled flag. The concurrent cache is
 * shared across these calls, and an atomic flag limits refreshing to one pass at a time.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.runtime.Composable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PreloadedAppSheetManager(
    private val networkMonitor: NetworkMonitor,
    private val configProvider: MetaConfigReader,
    internal val context: Context,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
    private val mainDispatcher: CoroutineDispatcher,
) : AdScreenHost, EventBuffer {

    internal data class CachedAppSheet(
        val storeProduct: TargetAppInfo,
        val appSheet: AdRenderer,
    )

    /**
     * Set while a refresh pass runs. Overlapping calls to refreshSequential return at once instead
     * of waiting, so their batch is dropped.
     */
    private val refreshing = AtomicBoolean(false)
    /**
     * addItems skips package names already present, so each package keeps one sheet until discard
     * removes it.
     */
    private val cache = ConcurrentHashMap<String, CachedAppSheet>()
    internal val callbacks = ConcurrentHashMap<String, (AdState) -> Unit>()

    /**
     * Does nothing when offline. Sheets in LOADING, LOADED or SHOWING are skipped, and each
     * remaining sheet is run on the main dispatcher and awaited before the next one starts.
     */
    internal suspend fun refreshSequential(recordsToRefresh: List<CachedAppSheet>) {
        if (!networkMonitor.state.isConnected) return
        // Only one refresh pass may run at a time
        if (refreshing.getAndSet(true)) return

        try {
            val nonActiveAppSheets = recordsToRefresh.filterNot { item ->
                listOf(AdState.LOADING, AdState.LOADED, AdState.SHOWING).contains(item.appSheet.state)
            }

            nonActiveAppSheets.forEach { item ->
                logger.d("refreshSequential - start = ${item.storeProduct.packageName}")

                withContext(mainDispatcher) {
                    ResponseDispatchLambda(item, this@PreloadedAppSheetManager).run()
                }

                logger.d("refreshSequential - done = ${item.storeProduct.packageName}")

            }
        } finally {
            // Clearing the flag in finally also covers a throw or a cancellation. Without it, no
            // later refresh could ever start.
            refreshing.set(false)
        }
    }

    override fun addItems(ads: List<Advertising>) {
        // Both screen types map to configProvider.isEnabled, so this check comes down to that
        // flag.
        val isAllowed = listOf(
            ScreenType.PLAYBACK_SCREEN,
            ScreenType.AD_COMPLETION_SCREEN
        ).any { isAllowedOn(it) }

        if (!isAllowed) return

        // distinctBy removes duplicates within the batch, and the cache filter skips known
        // packages. For example, ads for packages A, A and B with B already cached add one sheet,
        // for A.
        ads.toStoreProducts()
            .distinctBy { item -> item.packageName }
            .filter { item -> cache[item.packageName] == null }
            .forEach { storeProduct ->
                logger.d("enqueue - appId = ${storeProduct.packageName}")

                // This only constructs the sheet and stores it. Nothing in this method starts
                // loading it.
                val appSheetViewModel = WebViewLoader(
                    logger = TaggedLogger(
                        ClassNameUtils.getSimpleClassName(
                            WebViewLoader::class.java
                        )
                    ),
                    mainDispatcher = Dispatchers.Main
                )

                val item = CachedAppSheet(storeProduct, appSheetViewModel)
                cache[storeProduct.packageName] = item
            }
    }

    override fun removeItems(ads: List<Advertising>) {
        val isAllowed = listOf(
            ScreenType.PLAYBACK_SCREEN,
            ScreenType.AD_COMPLETION_SCREEN
        ).any { isAllowedOn(it) }

        if (!isAllowed) return

        // Only packages that already have a cached sheet are collected. Ads for unknown packages
        // are ignored.
        val appSheets = ads.toStoreProducts().mapNotNull { item ->
            cache[item.packageName]
        }

        if (appSheets.isEmpty()) {
            logger.d("There are no ads to discard. Active: ${cache.size} ${cache.values.joinToString { it.storeProduct.packageName }}")
            return
        }

        // The call returns without waiting. If a refresh pass is already running,
        // refreshSequential exits and these sheets are not refreshed by this call.
        CoroutineScope(ioDispatcher).launch {
            refreshSequential(appSheets)
        }
    }

    override fun renderScreen(
        screenType: ScreenType?,
        storeProduct: TargetAppInfo,
        fullscreenUIManager: FullScreenHelper,
        onClick: (ClickEvent) -> Unit,
        onClose: (LoadError?) -> Unit,
    ): @Composable (() -> Unit)? {
        if (screenType == null) {
            return null
        }

        // Null results when the screen type is disabled, the package is not cached, or its sheet
        // is in any state other than LOADED or SHOWING.
        val item = if (!isAllowedOn(screenType)) {
            logger.d("getPreloadedAppSheet - not allowed to show on $screenType")
            null
        } else {
            cache[storeProduct.packageName]
                ?.appSheet
                ?.takeIf { item -> listOf(AdState.LOADED, AdState.SHOWING).contains(item.state) }
        } ?: return null;

        return (@Composable {
            item.Content(fullscreenUIManager, onClick, onClose)
        })
    }

    override fun size(): Int {
        return cache.size
    }

    /**
     * Matching sheets are reset before removal. Ids with no cache entry are simply not found by
     * remove.
     */
    override fun discard(outdatedAppIds: List<String>) {
        val ads = cache.filterKeys { item -> outdatedAppIds.contains(item) }

        ads.forEach { entry -> entry.value.appSheet.reset() }

        outdatedAppIds.forEach { packageName ->
            cache.remove(packageName)
        }
    }

    private fun isAllowedOn(screenType: ScreenType): Boolean {
        return when (screenType) {
            ScreenType.PLAYBACK_SCREEN -> configProvider.isEnabled
            ScreenType.AD_COMPLETION_SCREEN -> configProvider.isEnabled
        }
    }

    /**
     * Keeps ads with purchaseStatus 2 whose provider is a TargetAppInfo. Any other provider type
     * is dropped.
     */
    private fun List<Advertising>.toStoreProducts(): List<TargetAppInfo> {
        return this.filter { item ->
            item.purchaseStatus == 2
        }
            .map { item -> item.createAdProvider() }
            .filterIsInstance<TargetAppInfo>()
    }
}
