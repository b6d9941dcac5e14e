/*
 * Checks that a failed SegmentEnd is named segment_end and that its payload holds the name, the
 * result in lower case and the parent. Null optional fields are left out of the map.
 */
package io.tormera.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameProgressionEventTest {

    @Test
    fun segmentEndCarriesItsResultAndLeavesOutNullOptionals() {
        val event = GameProgressionEvent.SegmentEnd("level-1", GameProgressionEvent.SegmentResult.FAILED, parent = "world-1")

        assertEquals("segment_end", event.eventName)
        assertEquals(mapOf("name" to "level-1", "result" to "failed", "parent" to "world-1"), event.payload)
    }
}
