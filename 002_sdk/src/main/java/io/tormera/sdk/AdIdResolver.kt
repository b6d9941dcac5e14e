/*
 * Ad id: the purchase label, else the target app's icon URL, else null.
 */
package io.tormera.sdk

internal fun Advertising.resolveAdId(): String? {
    return inAppPurchase?.label ?: targetApp?.iconUrl
}
