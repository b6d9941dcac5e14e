/*
 * Holds two optional purchase identifiers, both null until a caller assigns them.
 */
package io.tormera.sdk

class TormeraPurchaseSettings {
    var accountIdentifier: String? = null
    var profileIdentifier: String? = null
}
