/*
 * Matches only the key detailed_reason, whatever the value, for single values and lists alike.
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
