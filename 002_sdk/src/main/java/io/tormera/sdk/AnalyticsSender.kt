/*
 * Decides when queued lowest-priority analytics events may be sent, then sends them through the
 * request executor. A highest-priority session start or end event releases them at once; otherwise
 * they go when their count reaches the cached limit or the first one is older than the cached
 * timeout. A built-in config is used when the cache is empty.
 */
package io.tormera.sdk

import android.annotation.SuppressLint
import android.os.Build
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineDispatcher

internal class AnalyticsSender(
    apiKey: String,
    repository: AdShowProvider,
    private val httpClient: RequestExecutor,
    private val trackerCache: ResultProvider,
    private val logger: Logger,
    ioDispatcher: CoroutineDispatcher,
) : AbstractEventSender(apiKey, repository, logger, ioDispatcher) {
    override val priority = EventPriority.LOWEST
    override val endpoint = "https://api.prod.adsdk.example/api/v1/analytics/"

    @SuppressLint("NewApi")
    override fun canSend(events: List<AnalyticEvent>): Boolean {
        if (events.any {
                // Event names are lowercased before matching SessionEvent values, so the match
                // ignores the name's case.
                it.priority == EventPriority.HIGHEST && SessionEvent.values().any { type ->
                    type.value == it.name.lowercase()
                }
            }
        ) {
            logger.i("Sending ${priority.name} events because [session start or end] event is present")
            return true
        }

        val preSentEvents = events.filter { it.priority == priority }
        val trackerCacheState = trackerCache.get() ?: TrackerConfig(30, 20)
        // Reaching the limit exactly is enough: with a limit of 20, the twentieth queued event
        // releases the batch.
        val limitBasedFlow = preSentEvents.size >= trackerCacheState.limit

        val timeBasedFlow = preSentEvents.isNotEmpty() && run {
            // Only the first filtered event is checked, so its age alone decides the time-based
            // release.
            val lastEventDate =
                preSentEvents.first().timestamp.let {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Parse the timestamp with the shared formatter
                            val zonedDateTime = ZonedDateTime.parse(it, DateFormats.isoFormatter)

                            Date.from(zonedDateTime.toInstant())
                        } else {

                            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
                            format.timeZone = TimeZone.getTimeZone("UTC")

                            format.parse(it)!!
                        }
                    } catch (ignore: IllegalArgumentException) {
                        // On API 33 this parse error falls back to the current time
                        if ((ignore.message?.contains("contains unsupported fields combination") == true) && Build.VERSION.SDK_INT == 33) {
                            // The current time makes the event look brand new, so a positive
                            // timeout keeps the time-based flow false.
                            Date()
                        } else {
                            throw ignore
                        }
                    }
                }

            val lastEventCalendar = Calendar.getInstance(Locale.ENGLISH)
            // Timeout is in minutes: a 30-minute timeout on an event stamped 12:00 gives 12:30,
            // and sending is allowed only once now is after that.
            lastEventCalendar.timeInMillis =
                trackerCacheState.timeout * 60 * 1000 + lastEventDate.time

            val d = lastEventCalendar.time.let {
                Date().after(it)
            }

            logger.i("Next event date: ${lastEventCalendar.time}")
            d
        }
        if (!timeBasedFlow && !limitBasedFlow) {
            logger.i("Skipping ${priority.name} events, count: ${preSentEvents.size}")
            return false
        }
        return true
    }

    override suspend fun sendRequest(request: HttpRequest): String = httpClient.execute(request).body.string()
}
