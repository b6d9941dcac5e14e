package io.tormera.sdk

import androidx.annotation.Keep

@Keep
enum class TormeraProductType(val raw: String) {
    /**
     * Look up by raw, not by name: CONSUMABLE's raw value is "inapp".
     */
    CONSUMABLE("inapp"),
    AUTO_RENEWABLE("subs")
}

/**
 * The billing product type: the SDK's code names it ProductType, the public API TormeraProductType.
 */
typealias ProductType = TormeraProductType
