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
        logger.d(assets.joinToString { it.id })
        logger.d(results.joinToString { it.id })
        return when {
            // Recursion stops here, so depth equals the number of assets and an empty input
            // returns the results unchanged.
            assets.isEmpty() -> results
            else -> {
                val others = assets.toMutableList()
                // Both lists are copied, so the caller's lists are never mutated.
                val head = others.removeAt(0)
                results.toMutableList().apply {
                    // Each asset finishes loading before the next one starts.
                    add(assetLoader.fetch(head))
                }.let {
                    loadAssets(others, it)
                }
            }
        }
    }


    override suspend fun transform(input: List<Advertising>): List<Advertising> {
        logger.d(input.joinToString(",") { it.id })
        // Entries for which resolveAdId gives null are left out.
        val assets = input
            .mapNotNull { it.resolveAdId() }

        logger.d("ALL_IDS: ${assets.joinToString(", ")}")

        // Started in the background per resolved id; the results are not awaited.
        val results = assets.map {
            CoroutineScope(dispatcher).async {
                AssetFetchCoroutine(
                    this@AdResolverImpl,
                    it
                ).invoke(this)
            }
        }

        val loadedAssets = loadAssets(
            input.map { AdAsset(it.id, it.isOutdated, it.source.high) },
            emptyList()
        )

        // Output keeps input order and size. The first loaded asset with a matching id wins, and
        // no match gives Empty.
        return input.map { current ->
            val localAsset = loadedAssets.find { it.id == current.id }
            current.copy(
                asset = localAsset?.state?.let {
                    if (it.isSuccess) {
                        Advertising.Asset.Path(it.getOrThrow().toString())
                    } else {
                        // A failure without a message falls back to "unknownError".
                        Advertising.Asset.Error(it.exceptionOrNull()?.message ?: "unknownError")
                    }
                } ?: Advertising.Asset.Empty
            )
        }
    }
}
