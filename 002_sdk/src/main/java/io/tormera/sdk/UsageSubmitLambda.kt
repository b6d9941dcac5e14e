package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

// Lambda that hands the given cached app sheets to the owner's sequential refresh.
internal class UsageSubmitLambda(
    private val owner: PreloadedAppSheetManager,
    private val items: List<PreloadedAppSheetManager.CachedAppSheet>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused. Items pass through unchanged, even when empty.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        owner.refreshSequential(items)
    }
}
