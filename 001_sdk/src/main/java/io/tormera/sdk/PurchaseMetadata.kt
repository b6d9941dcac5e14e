package io.tormera.sdk

/**
 * The purchase identity that the game sets (TormeraAds.setAccountIdentifier /
 * setProfileIdentifier), shared by every purchase event. Unset values are left out.
 */
internal object PurchaseMetadata {
    fun get(): Map<String, String> {
        val identity = TormeraAds.settings.purchaseIdentity
        val dimensions = mutableMapOf<String, String>()
        identity.obfuscatedAccountId?.let { dimensions["account_identifier"] = it }
        identity.obfuscatedProfileId?.let { dimensions["profile_identifier"] = it }
        return dimensions
    }
}
