/*
 * An exception carrying an ErrorType, whose messageKey is derived from the constant's name through
 * ErrorMapper.
 */
package io.tormera.sdk

class SdkException(@JvmField val errorType: ErrorType, message: String?) :
    Exception(message) {

    enum class ErrorType {
        ASSETS_FAILED_TO_LOAD,
        INTERNAL_ERROR;

        val messageKey: String = ErrorMapper.toLowerCaseRoot(name)
    }
}
