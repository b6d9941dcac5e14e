/*
 * Defines macro handling in URLs for ad events. Implementations supply launch, isSupported and
 * getMacros, while replaceMacros is shared and fills each placeholder in both its raw and
 * URL-encoded forms.
 */
package io.tormera.sdk

import android.net.Uri
import kotlinx.coroutines.Job

internal interface MacroResolver {
    suspend fun launch(events: List<AdvertisingEvent>): Job?

    fun isSupported(url: String): Boolean
    fun getMacros(url: String): Map<String, String>
    fun replaceMacros(url: String, placeholders: Map<String, String>): String {
        return replaceMacroLists(url, placeholders.keys.toMutableList(), placeholders.values.toMutableList())
    }

    private fun replaceMacroLists(
        url: String,
        macros: MutableList<String>,
        replacements: MutableList<String>
    ): String {
        // Each call consumes the first key and value from both lists together, so an empty map
        // returns the url unchanged.
        if (macros.isEmpty()) return url

        val macro = macros.removeAt(0)
        val replacement = replacements.removeAt(0)

        val encodedMacro = Uri.encode(macro)
        val encodedValue = Uri.encode(replacement)

        val replaced = url.replace(macro, replacement)

        // The URL-encoded form of the macro is replaced as well
        return replaceMacroLists(replaced.replace(encodedMacro, encodedValue), macros, replacements)
    }
}
