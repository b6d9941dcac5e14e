package io.tormera.sdk

import android.content.Context

internal abstract class TargetAppInfo(
    val appInfoSource: AdAsset
) : AdProvider {
    override val id: String
    override val name: String
    override val iconUrl: String?

    init {
        // Construction fails with IllegalStateException when the asset has no target app, so id,
        // name and iconUrl are always taken from a present targetApp.
        val targetApp = appInfoSource.targetApp ?: throw IllegalStateException("Target app info missing")
        id = targetApp.storeId
        name = targetApp.storeName
        iconUrl = targetApp.iconUrl
        val emptyLabel = { _: Context -> null as String? }
    }

    /**
     * Null when there are no reward click URLs or every one contains the SDK's own host.
     */
    val rewardUrl: String? = findRewardUrl()

    override val titleResolver = { c: Context -> c.getString(R.string.install) }
    val label: (Context) -> String = { titleResolver(it) }
    override val subtitleResolver = { _: Context -> null as String? }

    // First reward click URL that does not point to the SDK's own host.
    private fun findRewardUrl(): String? = EventIdResolver.trackingUrls(appInfoSource, AdEventType.REWARD_CLICK)
        .firstOrNull { !it.urlHostContains("adsdk.example") }
}
