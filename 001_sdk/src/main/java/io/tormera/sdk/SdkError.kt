/*
 * SDK exception tagged with a Type whose key is the lowercased name, e.g. internal_error.
 */
package io.tormera.sdk

class SdkError(val type: Type, message: String?) : Exception(message) {
    enum class Type {
        ASSETS_FAILED_TO_LOAD,
        INTERNAL_ERROR;

        val key = name.toLowerKey()
    }
}
