/*
 * Extends LoadedInAppPurchase with an ad and adds ConfigHolder, declaring no members.
 */
package io.tormera.sdk

class RewardedAdView(ad: Advertising) : LoadedInAppPurchase(ad), ConfigHolder
