/*
 * Holds an optional variant character and user identifier, both null at start.
 */
package io.tormera.sdk

class TormeraSdkSettings {
    var variant: Char? = null
    var userIdentifier: String? = null
}
