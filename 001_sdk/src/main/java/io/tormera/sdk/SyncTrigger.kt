package io.tormera.sdk

/**
 * What started a manifest fetch; [value] is sent as the events' `trigger`.
 */
enum class SyncTrigger {
    SYNCHRONOUS_INITIALIZATION,
    ASYNCHRONOUS_INITIALIZATION,
    APP_STATE_CHANGE,
    NETWORK_STATE_CHANGE,
    USER_CONTEXT_UPDATE,
    INTERVAL;

    val value: String = name.lowercase()
}
