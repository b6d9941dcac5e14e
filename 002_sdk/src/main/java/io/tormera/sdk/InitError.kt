/*
 * Exception for initialization failures, tagged with a Type whose string resource gives a
 * localized description.
 */
package io.tormera.sdk

import android.content.Context

import androidx.annotation.Keep

@Keep
class InitError(
    val type: Type,
    message: String? = null,
) : Exception(message) {

    @Keep
    enum class Type(
        private val descriptionId: Int,
    ) {
        INVALID_API_KEY(R.string.init_error_invalid_api_key_format),
        INVALID_API_KEY_FOR_BUNDLE_ID(R.string.init_error_invalid_api_key_for_bundle_id),
        NO_ADS_AVAILABLE(R.string.init_error_invalid_ads),
        INVALID_RESPONSE(R.string.init_error_invalid_response),
        INTERNAL_ERROR(R.string.init_error_internal_error);

        /**
         * Computed once per constant from its enum name by NameFormatter.
         */
        internal val nameBeautified = NameFormatter.beautify(name)

        /**
         * Needs a Context because the text is read from resources on each call.
         */
        fun description(context: Context): String {
            return context.resources.getString(descriptionId)
        }
    }
}
