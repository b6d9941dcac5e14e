package io.tormera.sdk

import android.content.Context

internal abstract class TargetAppInfo(
    val appInfoSource: Advertising
) : AdProvider {
    final override val id: String
    final override val name: String
    final override val iconUrl: String?

    /**
     * The target app's store id is its package name.
     */
    val packageName: String get() = id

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
    private fun findRewardUrl(): String? = EventIdResolver.resolveEventIds(appInfoSource, AdEventType.REWARD_CLICK)
        .firstOrNull { !it.urlHostContains("adsdk.example") }
}
