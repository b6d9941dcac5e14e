/*
 * Matches an entry only when its key is exactly detailed_reason, ignoring single and list values
 * alike.
 */
package io.tormera.sdk

class DetailedReasonFilter : StringMatcher {
    override fun matches(key: String, value: String?): Boolean {
        return key == "detailed_reason"
    }

    override fun matchesAny(key: String, value: List<String>): Boolean {
        return key == "detailed_reason"
    }
}
