/*
 * Turns a list of ads into copies that carry local asset results. Each ad's main source, plus its
 * html overlay when it has one, is fetched one at a time through the asset loader, and the
 * outcomes are matched back to the ads by id. Separately, a background fetch is started for every
 * id the ads resolve to.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class AdResolverImpl(
    private val assetLoader: ConfigFetcher,
    internal val imageLoader: ConfigProvider2,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) : ListTransformer {

    // Loads the assets one after another, accumulating the results.
    private suspend fun loadAssets(
        assets: List<AdAsset>,
        results: List<LocalAsset>
    ): List<LocalAsset> {
        logger.d("PARENT", assets.joinToString { it.id })
        logger.d("PARENT", results.joinToString { it.id })
        // Each call consumes one asset: for [A, B] it fetches A into [a], recurses with [B],
        // fetches B into [a, b], then returns once nothing is left.
        return when {
            assets.isEmpty() -> results
            else -> {
                val others = assets.toMutableList()
                val head = others.removeAt(0)
                results.toMutableList().apply {
                    add(assetLoader.fetch(head))
                }.let {
                    loadAssets(others, it)
                }
            }
        }
    }


    override suspend fun transform(input: List<Advertising>): List<Advertising> {
        logger.d("PARENT", input.joinToString(",") { it.id })
        val assets = input
            .mapNotNull { it.resolveAdId() }

        logger.d("PARENT", "ALL_IDS: ${assets.joinToString(", ")}")

        // Started in the background per resolved id; the results are not awaited.
        val results = assets.map {
            CoroutineScope(dispatcher).async {
                AssetFetchCoroutine(
                    this@AdResolverImpl,
                    it
                ).invoke(this)
            }
        }

        // An ad's html overlay page, when it names one, is loaded like its main asset.
        val loadedAssets = loadAssets(
            input.map { AdAsset(it.id, it.isOutdated, it.source.high) } +
                input.mapNotNull { ad -> ad.htmlOverlayUrl?.let { AdAsset(ad.id + OVERLAY_SUFFIX, ad.isOutdated, it) } },
            emptyList()
        )

        // Matching is by id and takes the first hit. An ad with id x takes its overlay from the
        // entry x_html_overlay, falls back to Empty when it has no main result, and gets a null
        // overlay when none was loaded.
        return input.map { current ->
            val localAsset = loadedAssets.find { it.id == current.id }
            current.copy(
                asset = localAsset?.toAsset() ?: Advertising.Asset.Empty,
                htmlOverlay = loadedAssets.find { it.id == current.id + OVERLAY_SUFFIX }?.toAsset()
            )
        }
    }

    /**
     * A failed result with no message becomes an Error reading unknownError.
     */
    private fun LocalAsset.toAsset(): Advertising.Asset =
        if (state.isSuccess) {
            Advertising.Asset.Path(state.getOrThrow().toString())
        } else {
            Advertising.Asset.Error(state.exceptionOrNull()?.message ?: "unknownError")
        }

    private companion object {
        const val OVERLAY_SUFFIX = "_html_overlay"
    }
}
