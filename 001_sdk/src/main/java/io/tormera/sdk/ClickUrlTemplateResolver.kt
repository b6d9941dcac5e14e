package io.tormera.sdk

import java.net.URLEncoder
import java.util.Locale

/**
 * Resolves click URL templates by expanding macros with user-specific data.
 *
 * Supports the following macros:
 * - `{client_user_id}` — value returned by [userIdentifier]
 * - `{locale}`         — value returned by [language]
 * - `{click_id}`       — click identifier of the reward
 *
 * Macro values are URL-encoded before substitution.
 *
 * @param userIdentifier returns the current user-id, or null if not set
 * @param language       returns the current locale, or null if not set
 */
internal class ClickUrlTemplateResolver(
    private val userIdentifier: () -> String? = DefaultUserIdProvider,
    private val language: () -> String? = DefaultLanguageProvider,
) {
    /**
     * Resolves a reward's URL by expanding all supported macros in its [urlTemplate], with
     * [clickId] as the reward's click identifier. Returns null when there is no template, or when
     * a macro found in the template has no value.
     */
    fun resolveRewardUrl(urlTemplate: String?, clickId: String?): String? {
        val template = urlTemplate ?: return null

        val macroEntries = listOf<Pair<String, () -> String?>>(
            "{client_user_id}" to { userIdentifier() },
            "{click_id}" to { clickId },
            "{locale}" to { language() },
        )

        var result: String? = template

        for ((macroKey, valueSupplier) in macroEntries) {
            // The pattern matches the URL-encoded macro, case-insensitively. For example,
            // "{locale}" becomes "%7Blocale%7D", and "%7b" also matches.
            val escapedMacro = Regex.escape(urlEncodeValue(macroKey))
            val replacePattern = Regex(escapedMacro, RegexOption.IGNORE_CASE)

            // Once a present macro has no value, the result stays null and the remaining macros
            // are skipped.
            if (result == null) continue

            if (result.contains(macroKey) || replacePattern.containsMatchIn(result)) {
                // A supplier is called only when its macro appears in the template.
                val resolvedValue = valueSupplier()
                if (resolvedValue == null) {
                    result = null
                } else {
                    val encodedValue = urlEncodeValue(resolvedValue)
                    // Both the raw and the encoded macro forms are replaced. escapeReplacement
                    // keeps the value from being read as group references.
                    result = replacePattern.replace(result.replace(macroKey, encodedValue), Regex.escapeReplacement(encodedValue))
                }
            }
        }

        return result
    }

    /**
     * URL-encodes a value using UTF-8 and replaces '+' with '%20'.
     */
    private fun urlEncodeValue(value: String): String {
        val encoded = URLEncoder.encode(value, "UTF-8")
        // URLEncoder encodes spaces as '+', so "en US" becomes "en%20US". A literal '+' is encoded
        // to %2B first and is not affected.
        return encoded.replace("+", "%20")
    }
}

/** The user id the host set through TormeraAds.setUserIdentifier, or null. */
internal val DefaultUserIdProvider: () -> String? = { TormeraAds.settings.client.userId }

/** The device's current locale as a language tag, for example "en-US". */
internal val DefaultLanguageProvider: () -> String? = { Locale.getDefault().toLanguageTag() }
