/*
 * Keeps one counter per session-depth event name and set of differentiator values, and hands out
 * copies of those counters. fetchRecords drops events not on the configured name list, or on the
 * built-in default list when no meta is set. For kept events it finds or creates the matching
 * counter under the mutex and increments it. getRecords copies the list under the same mutex.
 * findOrCreateCounter takes no lock of its own, so callers must already hold the mutex.
 */
package io.tormera.sdk

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EventCounter(val configProvider: ConfigProvider) :
  DataProvider<SessionDepthAnalyticEvent> {
  private val mutex = Mutex()
  private val events = mutableListOf<MutableMap<String, Any?>>()

  override suspend fun fetchRecords(record: SessionDepthAnalyticEvent) {
    val eventsNames = configProvider.getMeta()?.sessionDepthEvents
      ?: arrayListOf("mediation_ad_revenue", "playback_start", "cr_click", "show_complete")
    val eventsDifferentiators =
      configProvider.getMeta()?.sessionDepthDifferentiators ?: arrayListOf("ad_type")

    if (!eventsNames.contains(record.name)) {
      return
    }

    mutex.withLock {
      val event = findOrCreateCounter(record.name, eventsDifferentiators, record.payload)
      // A missing or non-Int count is read as 0.
      event["count"] = (event["count"] as? Int ?: 0) + 1
    }
  }

  override fun getRecords(): MutableList<MutableMap<String, Any?>> {
    // Returns a snapshot of the counters taken under the mutex.
    return runBlocking {
      mutex.withLock { events.map { it.toMutableMap() }.toMutableList() }
    }
  }

  fun findOrCreateCounter(
    eventName: String,
    counterDifferentiators: List<String>,
    payload: Map<String, Any?>
  ): MutableMap<String, Any?> {
    // For example, with differentiators ["ad_type"], payload ad_type="banner" reuses the counter
    // whose event and ad_type match. A payload without ad_type matches a counter where ad_type is
    // also absent, since null equals null.
    events.firstOrNull { map ->
      map["event"] == eventName && counterDifferentiators.all { key ->
        map[key] == payload[key]
      }
    }?.also {
      return it
    }

    return mutableMapOf<String, Any?>(
      "event" to eventName,
      "count" to 0,
    ).apply {
      // Only differentiator keys are stored, so other payload fields never split the counts.
      putAll(payload.filter { counterDifferentiators.contains(it.key) })
      events.add(this)
    }
  }
}
