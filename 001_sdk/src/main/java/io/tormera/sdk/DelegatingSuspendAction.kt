package io.tormera.sdk

/**
 * Passes info unchanged to synchronize on the receiving sync manager.
 */
internal suspend fun AssetSyncManager.runDelegatingSuspendAction(info: NetworkType) {
    synchronize(info)
}
