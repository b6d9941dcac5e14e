package io.tormera.sdk

/**
 * Told how [TormeraAds.initialize] ended.
 */
interface InitializationListener {
    fun onInitialized()

    fun onInitializationError(error: InitError)
}
