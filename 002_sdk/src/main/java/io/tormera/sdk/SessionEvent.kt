package io.tormera.sdk

/**
 * The game's session boundaries: the game-progression events that open and close a segment. A
 * batch holding one of them at HIGHEST priority is sent at once (AnalyticsSender).
 */
internal enum class SessionEvent(val value: String) {
    SEGMENT_START("segment_start"),
    SEGMENT_END("segment_end"),
}
