/*
 * Bundles sdk, privacy and purchase settings: the references are fixed, their fields mutable.
 */
package io.tormera.sdk

class TormeraSettings {
    val sdk: TormeraSdkSettings = TormeraSdkSettings()
    val privacy: TormeraPrivacySettings = TormeraPrivacySettings()
    val purchase: TormeraPurchaseSettings = TormeraPurchaseSettings()
}
