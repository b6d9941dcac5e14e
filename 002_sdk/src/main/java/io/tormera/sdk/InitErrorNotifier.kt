/*
 * Reports an initialization failure by mapping the held Throwable to an InitError. Because the
 * class is a suspend function of a CoroutineScope, it can be passed where such a block is
 * expected; invoking it ignores the scope and runs handle().
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

internal class InitErrorNotifier(private val error: Throwable, private val listener: InitializationListener) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = handle()

    /**
     * Calls the listener exactly once per handle(), after turning the Throwable into one InitError
     * type.
     */
    internal fun handle() {
        listener.onInitializationError(
          when (error) {
              is SdkException -> InitError(
                when (error.type) {
                    SdkException.ErrorType.INTERNAL_NETWORK_ERROR -> InitError.Type.INTERNAL_ERROR
                    SdkException.ErrorType.API_KEY_MISMATCH -> InitError.Type.INVALID_API_KEY_FOR_BUNDLE_ID
                    else -> InitError.Type.INVALID_RESPONSE
                }
              )
              is SdkError -> InitError(
                when (error.type) {
                    // This when has no else branch, so it must list every SdkError.Type.
                    SdkError.Type.ASSETS_FAILED_TO_LOAD -> InitError.Type.NO_ADS_AVAILABLE
                    SdkError.Type.INTERNAL_ERROR -> InitError.Type.INTERNAL_ERROR
                }
              )
              else -> error.asInitError()
          }
        )
    }
}
