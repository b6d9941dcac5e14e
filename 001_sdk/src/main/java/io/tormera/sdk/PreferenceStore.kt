package io.tormera.sdk

/**
 * The SDK's one preference store, as the composition root hands it to each smaller store: every
 * kind of stored state, including the owned game products.
 */
internal interface PreferenceStore : BannerStorage, PurchaseStorage
