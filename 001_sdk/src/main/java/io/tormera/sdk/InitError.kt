/*
 * Initialization failure exception tagged with an InitError.Type. Each type maps to a string
 * resource that is resolved only when description() receives a Context. Each type also holds an
 * internal nameBeautified derived from its enum name.
 */
package io.tormera.sdk

import android.content.Context
import androidx.annotation.Keep

@Keep
class InitError(val type: Type, message: String? = null) : Exception(message) {
    @Keep
    enum class Type(private val descriptionId: Int) {
        INVALID_API_KEY(R.string.init_error_invalid_api_key_format),
        INVALID_API_KEY_FOR_BUNDLE_ID(R.string.init_error_invalid_api_key_for_bundle_id),
        NO_ADS_AVAILABLE(R.string.init_error_invalid_ads),
        INVALID_RESPONSE(R.string.init_error_invalid_response),
        INTERNAL_ERROR(R.string.init_error_internal_error),
        GAME_ALREADY_INITIALIZED(R.string.init_error_game_already_initialized);

        internal val nameBeautified = name.toLowerKey()

        /**
         * The resource is read at call time, so the text follows that Context's current
         * configuration, such as its locale.
         */
        fun description(context: Context): String = context.resources.getString(descriptionId)
    }
}
