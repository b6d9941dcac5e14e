package io.tormera.sdk

internal class InitErrorHandler(private val error: Throwable, private val listener: InitializationListener) {
    /**
     * Calls the listener exactly once per handle(), after turning the Throwable into one InitError
     * type.
     */
    internal fun handle() {
        listener.onInitializationError(
          when (error) {
              is ManifestSyncException -> InitError(
                when (error.type) {
                    ManifestSyncException.Type.INTERNAL_ERROR -> InitError.Type.INTERNAL_ERROR
                    ManifestSyncException.Type.INVALID_API_KEY_FOR_BUNDLE_ID -> InitError.Type.INVALID_API_KEY_FOR_BUNDLE_ID
                    else -> InitError.Type.INVALID_RESPONSE
                }
              )
              is AssetSyncException -> InitError(
                when (error.errorType) {
                    AssetSyncException.Type.NO_ADS_AVAILABLE -> InitError.Type.NO_ADS_AVAILABLE
                    AssetSyncException.Type.INTERNAL_ERROR -> InitError.Type.INTERNAL_ERROR
                }
              )
              else -> error.asInitError()
          }
        )
    }
}
