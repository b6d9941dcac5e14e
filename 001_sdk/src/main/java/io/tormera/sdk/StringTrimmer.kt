/*
 * Singleton function object that trims leading and trailing whitespace from a string.
 */
package io.tormera.sdk

// single instance
object StringTrimmer : (String) -> String {
    override fun invoke(str: String): String {
        return str.trim()
    }
}
