/*
 * Reusable function object returning its input string with surrounding whitespace trimmed.
 */
package io.tormera.sdk

internal object TrimStringFunction : Function1<String, String> {
    override fun invoke(it: String) = it.trim()
}
