package io.tormera.sdk

/**
 * Transport of the active network; [type] is the value sent as network_type.
 */
enum class NetworkType(val type: String) {
    WIFI("wifi"),
    CELLULAR("cellular"),
    ETHERNET("ethernet"),
    UNKNOWN("unknown"),
}
