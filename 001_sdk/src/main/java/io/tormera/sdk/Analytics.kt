package io.tormera.sdk

import android.content.Context

/**
 * The analytics session: events are tracked into the database, loaded for upload and removed once
 * sent. [AdSession] extends it; the defaults here let callers pass only what they have.
 */
internal interface Analytics {
    suspend fun clearSessions()

    fun flush()

    fun initialize(context: Context)

    suspend fun loadSessions(): List<AnalyticEvent>

    fun recordEvent(adType: AdType, adFlowSource: AdFlowSource, extras: Map<String, Any?>? = null)

    fun recordSimpleEvent(adType: AdType)

    suspend fun removeSessions(ids: List<String>)

    fun trackDetailedEvent(
        event: AnalyticEventMeta,
        adType: AdType? = null,
        advertising: Advertising? = null,
        objectId: String? = null,
        adFlowSource: AdFlowSource? = null,
        segment: SegmentControlState? = null,
        networkStatus: NetworkStatus? = null,
        clickSource: ClickSource? = null,
        extras: Map<String, Any?>? = null,
        renderType: RenderType? = null,
        timestamp: EventTime? = null,
    )

    fun trackEvent(
        event: AnalyticEventMeta,
        adType: AdType? = null,
        networkStatus: NetworkStatus? = null,
        extras: Map<String, Any?>? = null,
    )

    fun trackEventWithData(
        event: AnalyticEventMeta,
        ad: Ad? = null,
        networkStatus: NetworkStatus? = null,
        clickSource: ClickSource? = null,
    )
}
