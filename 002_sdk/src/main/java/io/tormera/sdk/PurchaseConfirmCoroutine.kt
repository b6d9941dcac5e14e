/*
 * Runs a suspending billing call once, logs its response code name, and returns the result, or
 * null when that result reports isRecoverable.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingResult

internal class PurchaseConfirmCoroutine(private val block: suspend () -> BillingResult, private val owner: PurchaseConfirmer) {

    suspend operator fun invoke(): BillingResult? {
        val result = block.invoke()
        owner.logger.logDebug { "confirmPart - responseCode = ${result.getResponseCodeName()}" }
        return if (result.isRecoverable) {
            null
        } else {
            result
        }
    }

}
