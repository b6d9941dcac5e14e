/*
 * Estimates server time from one server timestamp plus elapsed boot-clock time, keeping the sync
 * record both in memory and in a store. The constructor restores the stored record and rebases it
 * after a reboot. reset fetches a fresh timestamp, and syncTime derives the current estimate and
 * stores the latest clock reading. A mutex guards every change to the record.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ServerTimeSync(
    private val generalStorageCache: LockedStore,
    private val httpClient: RequestExecutor,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val millisSinceBoot: () -> Long,
) : TimeTracker {

    private val mutex = Mutex()
    private var timeSync: TimeSync?

    init {
        // With nothing stored, the record stays null and syncTime returns null until reset
        // succeeds.
        timeSync = generalStorageCache.read()?.let { saved ->
            if (isStale(saved)) {
                val rebased = rebaseTimeSync(saved)
                generalStorageCache.write(rebased)
                rebased
            } else {
                saved
            }
        }
        logger.d("init - timeSync = $timeSync")
    }

    override suspend fun syncTime(monotonicTime: Long?): Long? = mutex.withLock {
        val localTime = timeSync ?: return null
        val now = millisSinceBoot()
        val stamp = monotonicTime ?: now
        val elapsed = stamp - localTime.monotonicTimestampAtReset
        // Example: server 1,000,000, reset at 200, addition 50 and stamp 700 give 1,000,000 + 50 +
        // 500 = 1,000,550.
        val timestampMillis = localTime.monotonicAdditionBetweenReboots + localTime.serverTimestamp + elapsed
        logger.d("timestampMillis = $timestampMillis")
        // Records the current clock rather than the stamp, so reboot detection sees the latest
        // reading. Mask 11 keeps every field of localTime but the last-event stamp.
        val updated = TimeSync.copy(localTime, 0L, 0L, now, 0L, 11)
        timeSync = updated
        generalStorageCache.write(updated)
        timestampMillis
    }

    /**
     * Any failure is only logged, so the previous record stays in use.
     */
    override suspend fun reset() = withContext(ioDispatcher) {
        try {
            val raw = httpClient.execute(
                ApiRequest("https://api.prod.example/api/v1/server-timestamp/").toRequest(),
            ).body.string()
            // The network call runs outside the lock, so only parsing and storing block syncTime.
            mutex.withLock {
                val (serverTimestamp) = ComponentProvider.gson.fromJson(raw, ServerTime::class.java)
                // serverTimestamp, monotonicTimestampAtReset, monotonicTimestampAtLastEvent,
                // monotonicAdditionBetweenReboots
                val refreshed = TimeSync(serverTimestamp, millisSinceBoot(), 0L, 0L)
                timeSync = refreshed
                generalStorageCache.write(refreshed)
                logger.d("sync - server timestamp = $serverTimestamp")
            }
        } catch (exc: Exception) {
            logger.d("sync - exception message = ${exc.message}")
        }
    }

    /**
     * Keeps time already counted before the reboot: addition 0, reset 1000 and last event 5000
     * give an addition of 4000, with the new reset at the current clock.
     */
    private fun rebaseTimeSync(old: TimeSync): TimeSync = TimeSync(
        old.serverTimestamp,
        millisSinceBoot(),
        0L,
        old.monotonicAdditionBetweenReboots +
            old.monotonicTimestampAtLastEvent - old.monotonicTimestampAtReset,
    )

    /**
     * A stored last-event reading ahead of the current boot clock means the clock restarted after
     * the record was written.
     */
    private fun isStale(saved: TimeSync): Boolean =
        saved.monotonicTimestampAtLastEvent > millisSinceBoot()
}
