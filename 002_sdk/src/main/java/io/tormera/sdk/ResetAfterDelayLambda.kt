/*
 * After a one-second pause, clears the view model's loading flag, then resumes the ad.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay

internal class ResetAfterDelayLambda(
    private val owner: TormeraAdViewModel
) {

    suspend fun run() {
        delay(1_000L)
        owner.loading.value = false
        owner.resumeAd()
    }
}
