package io.tormera.sdk

/**
 * An in-app purchase wins over a target app; if neither is set this throws.
 */
internal fun AssetState.createAdProvider(): ViewRenderer {
    return when {
        inAppPurchase != null -> EndScreenBuyButton(asset = this)
        targetApp != null -> EndScreenInstallButtonAd(asset = this)
        else -> throw IllegalStateException()
    }
}

/**
 * Same precedence as for assets: an in-app purchase before a target app, and neither set throws.
 */
internal fun Reward.createRequestProvider(): ConfigHolder {
    return when {
        advertising.inAppPurchase != null -> RewardedAdView(reward = this.advertising)
        advertising.targetApp != null -> RewardedAdWrapper(rewardId = this.rewardId, reward = this.advertising)
        else -> throw IllegalStateException()
    }
}
