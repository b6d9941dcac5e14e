package io.tormera.sdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerTimeSyncTest {

    @Test
    fun resetTakesTheStandInsTimeAndLaterStampsCountOnFromIt() = runBlocking {
        BackendStandIn.use()
        val context = RuntimeEnvironment.getApplication()
        SdkSingletons.getDataSource(context).state = NetworkMonitor.State(NetworkType.WIFI, true)
        val clock = SdkSingletons.getTimeTracker(context)

        val before = System.currentTimeMillis()
        clock.reset()
        val after = System.currentTimeMillis()
        val stamp = ElapsedRealtimeProvider()
        val server = clock.syncTime(stamp)!!

        // The server time must fall between the wall-clock readings taken before and after reset.
        assertTrue("$before <= $server <= $after", server in before..after)
        // 5_000 ms later on the boot clock is 5_000 ms later in server time.
        assertEquals(server + 5_000, clock.syncTime(stamp + 5_000))
        assertTrue(BackendStandIn.lines.any { "/api/v1/server-timestamp/" in it })
    }

    @Test
    fun savedTimeFromAnEarlierBootIsCarriedOver() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val store = SdkSingletons.getSettingsStore(context)
        val now = ElapsedRealtimeProvider()
        // Reset at 1000 and last event at now + 4000: the boot clock restarted since then.
        store.write(TimeSync(1_000_000L, 1_000L, now + 4_000L, 0L))

        val clock = ServerTimeSync(store, SdkSingletons.getEventRepository(context), kotlinx.coroutines.Dispatchers.Unconfined,
            TaggedLogger("ServerTimeSyncTest"), ElapsedRealtimeProvider)

        // The expected value adds 1_000_000, the now + 3_000 between the stored 1_000 and now +
        // 4_000, and the 2_000 by which the stamp passes now.
        assertEquals(1_000_000L + (now + 3_000L) + 2_000L, clock.syncTime(now + 2_000L))
    }
}
