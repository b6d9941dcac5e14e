/*
 * Sets the owner's segment state from a manifest request while holding the owner's mutex.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class PurchaseStateUpdater(
    private val owner: PurchaseStateOwner,
    private val request: ManifestRequest,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.mutex.withLock {
            // True when at least one in-app purchase should surface; an empty list gives false.
            val anyEntitled = request.toInAppPurchases().any { it.isShouldSurface }
            owner.segmentState = SegmentState(anyEntitled, SegmentControlState.NOT_NEEDED)
        }
    }
}
