package io.tormera.sdk

import androidx.annotation.Keep

@Keep
enum class TormeraPurchaseStatus {
    PURCHASED,
    PENDING,
    UNSPECIFIED,
    /**
     * UNKNOWN is separate from UNSPECIFIED and is TormeraPurchasedProduct's default status.
     */
    UNKNOWN
}
