/*
 * Exception that tells callers why claiming rewards or showing the reward screen failed, through a
 * Type constant. Each constant holds a string resource id, which description turns into text for
 * whatever Context is given, separate from the optional exception message.
 */
package io.tormera.sdk

import android.content.Context
import androidx.annotation.Keep

@Keep
public class ClaimRewardError(public val type: Type, message: String? = null) : Exception(message) {
    @Keep
    public enum class Type(private val descriptionId: Int) {
        NOT_INITIALIZED(R.string.claim_rewards_error_not_initialized),
        NO_UNCLAIMED_REWARDS(R.string.claim_rewards_error_no_unclaimed_rewards),
        NO_CONNECTION(R.string.claim_rewards_error_no_connection),
        AD_SHOWING(R.string.claim_rewards_error_ad_showing),
        INTERNAL_ERROR(R.string.claim_rewards_error_internal_error),
        FORCE_CLOSED_BY_SYSTEM(R.string.claim_rewards_error_force_closed_by_system),
        FORCE_CLOSED_BY_APPLICATION(R.string.claim_rewards_error_force_closed_by_application);

        /**
         * Worked out once per constant when the enum loads, from its declared name; internal, so
         * only SDK code can read it.
         */
        internal val nameBeautified = name.toLowerCaseRoot()

        /**
         * Looks up the text each time through the given context's resources, so it follows that
         * context's configuration, such as its locale.
         */
        public fun description(context: Context): String {
            return context.resources.getString(descriptionId)
        }
    }
}
