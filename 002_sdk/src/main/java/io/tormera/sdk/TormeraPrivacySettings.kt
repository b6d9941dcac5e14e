/*
 * Holds mutable privacy flags, with consent on and do-not-sell off by default.
 */
package io.tormera.sdk

class TormeraPrivacySettings {
    var hasUserConsent: Boolean = true
    var doNotSell: Boolean = false
}
