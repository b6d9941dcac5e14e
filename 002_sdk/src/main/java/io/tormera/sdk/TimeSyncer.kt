/*
 * Estimates the current server time from a single server timestamp plus time elapsed on a
 * monotonic millisecond clock. syncTime fetches the server timestamp and records the clock reading
 * at that moment; getTimestamp adds the elapsed clock time to it, and records the read time as the
 * last event. One TimeSync value holds this state. It is guarded by a mutex outside init and is
 * written to the cache after every change. On construction the cached state is loaded and rebased
 * when the clock has gone backwards past the last recorded event.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class TimeSyncer(
    private val generalStorageCache: CachedStore,
    private val httpClient: RequestExecutor,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val millisSinceBoot: () -> Long
) : TimeSource {

    private val mutex = Mutex()
    /**
     * Null until a sync succeeds or a cached state is loaded, and getTimestamp returns null while
     * it is.
     */
    private var timeSync: TimeSync? = null

    init {
        timeSync = generalStorageCache.load()?.let {
            // A stored last event later than the current clock reading means the clock restarted
            // since the state was saved.
            if (isExpired(it)) {
                val rebasedTimeSync = rebase(it)
                // The rebased state is stored at once, so a later load compares against the new
                // reset point.
                generalStorageCache.store(rebasedTimeSync)
                rebasedTimeSync
            } else {
                it
            }
        }
        logger.d { "init - timeSync = $timeSync" }
    }

    override suspend fun getTimestamp(): Long? {
        mutex.withLock {
            // The early return from inside withLock still releases the mutex.
            val copyTimeSync = timeSync ?: return null
            val now = millisSinceBoot()
            // For example, with reset at 1000, server time 5000, addition 200 and now 1500, the
            // result is 1500 - 1000 + 5000 + 200 = 5700.
            val timestampMillis =
                (now - copyTimeSync.monotonicTimestampAtReset
                        + copyTimeSync.serverTimestamp
                        + copyTimeSync.monotonicAddition)
            logger.d { "timestampMillis = $timestampMillis" }
            copyTimeSync.also {
                // Recording now as the last event is what lets isExpired detect a clock restart on
                // the next construction.
                timeSync = it.copy(monotonicTimestampAtLastEvent = now)
                timeSync?.let { newTimeSync ->
                    generalStorageCache.store(newTimeSync)
                }
            }
            return timestampMillis
        }
    }

    override suspend fun syncTime() {
        withContext(ioDispatcher) {
            try {
                val requestUrl = ApiRequest("https://api.prod.adsdk.example/api/v1/server-timestamp/")
                // The request runs before the lock is taken, so getTimestamp is not blocked while
                // the network call is pending.
                val response = httpClient.execute(requestUrl.toRequest())
                val responseBody = response.body.string()
                mutex.withLock {
                    val serverTime = ComponentProvider.gson.fromJson(
                        responseBody,
                        ServerTime::class.java
                    )
                    // A new sync discards any carried-over addition, because elapsed time now
                    // counts from this reset point.
                    timeSync = TimeSync(
                        serverTimestamp = serverTime.timestamp,
                        monotonicTimestampAtReset = millisSinceBoot(),
                        monotonicTimestampAtLastEvent = 0L,
                        monotonicAddition = 0L
                    )
                    timeSync?.let { generalStorageCache.store(it) }
                    logger.d { "sync - server timestamp = ${serverTime.timestamp}" }
                }

            } catch (exception: Exception) {
                logger.d { "sync - exception message = ${exception.message}" }
            }
        }
    }

    private fun isExpired(timeSync: TimeSync): Boolean {
        // Every realtime reboot makes our state inconsistent, since the way we use the monotonic
        // clock provided by uptime clock is not the same as initially calculated.
        return timeSync.monotonicTimestampAtLastEvent > millisSinceBoot()
    }

    private fun rebase(timeSync: TimeSync): TimeSync {
        // Carries the time elapsed before the reset over into the monotonic addition.
        val monotonicAddition = timeSync.monotonicAddition
        val monotonicTimestampAtReset = millisSinceBoot()
        val monotonicTimestampAtLastEvent = 0L
        val serverTimestamp = timeSync.serverTimestamp
        // For example, with last event 9000, reset 1000 and addition 200, the new addition is 9000
        // - 1000 + 200 = 8200, counted from the current clock reading.
        return TimeSync(
            serverTimestamp = serverTimestamp,
            monotonicTimestampAtReset = monotonicTimestampAtReset,
            monotonicTimestampAtLastEvent = monotonicTimestampAtLastEvent,
            monotonicAddition = timeSync.monotonicTimestampAtLastEvent -
                    timeSync.monotonicTimestampAtReset
                    + monotonicAddition
        )
    }
}
