/*
 * Chooses a renderer or provider by ad kind: a purchase ad wins over a target-app ad when both are
 * set, and an ad with neither throws IllegalStateException.
 */
package io.tormera.sdk

internal fun Advertising.createAdProvider(): ViewRenderer {
    return when {
        inAppPurchase != null -> EndScreenBuyButton(ad = this)
        targetApp != null -> EndScreenInstallButtonAd(ad = this)
        else -> throw IllegalStateException()
    }
}

internal fun Reward.createRequestProvider(): ConfigHolder {
    return when {
        advertising.inAppPurchase != null -> RewardedAdView(ad = this.advertising)
        advertising.targetApp != null -> RewardedAdWrapper(rewardId = this.id, ad = this.advertising)
        else -> throw IllegalStateException()
    }
}
