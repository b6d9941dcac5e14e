/*
 * Exception for ad-showing failures that carries a Type alongside an optional message handed to
 * Exception. Type ties each failure kind to a string resource. The readable text is looked up
 * through a Context only when description is called. nameBeautified is derived once per constant
 * from its name via toLowerCaseRoot.
 */
package io.tormera.sdk

import android.content.Context

import androidx.annotation.Keep
import androidx.annotation.StringRes

@Keep
class ShowError(
    val type: Type,
    message: String? = null
) : Exception(message) {

    @Keep
    enum class Type(
        @StringRes private val descriptionId: Int
    ) {

        NOT_INITIALIZED(R.string.show_error_not_initialized),
        NO_AD_AVAILABLE(R.string.show_error_no_ad_available),
        NO_AD_DATA_LOADED(R.string.show_error_no_ad_data_loaded),
        NO_AD_ASSETS_LOADED(R.string.show_error_no_ad_assets_loaded),
        NO_AD_CACHED(R.string.show_error_no_ad_cached),
        ONLINE_ADS_DISABLED(R.string.show_error_online_ads_disabled),
        OFFLINE_ADS_DISABLED(R.string.show_error_offline_ads_disabled),
        MEDIA_FILE_NOT_FOUND(R.string.show_error_media_file_not_found),
        MEDIA_PLAYER_ERROR(R.string.show_error_media_player_error),
        ERROR_WHILE_SHOWING(R.string.show_error_error_while_showing),
        FORCE_CLOSED_BY_SYSTEM(R.string.show_error_force_closed_by_system),
        FORCE_CLOSED_BY_APPLICATION(R.string.show_error_force_closed_by_application),
        ALREADY_SHOWING(R.string.show_error_already_showing),
        SKIPPED(R.string.show_error_skipped),
        INTERNAL_ERROR(R.string.show_error_internal_error);

        internal val nameBeautified = name.toLowerCaseRoot()

        /**
         * Looked up on each call, so the text follows the given Context's resources, such as its
         * locale.
         */
        fun description(context: Context) = context.resources.getString(descriptionId)
    }
}
