/*
 * Exercises AssetStore over the files of an AdSessionState. fetchText finds nothing until upload
 * saves the stream. The saved path is relative to the storage root. delete removes both the record
 * and the file, and repeating it is harmless.
 */
package io.tormera.sdk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssetStoreTest {
    private val logger = TaggedLogger("AssetStoreTest")
    private val files = AdSessionState(ApplicationProvider.getApplicationContext<Context>(), logger)
    private val store = AssetStore(files, logger)

    @Test
    fun keepsAnAdAssetUnderTheAdIdUntilTheAdIsCleaned() = runBlocking {
        val url = "https://cdn.example/ads/ad-1/video.mp4"
        assertNull(store.fetchText(url, "ad-1"))

        val saved = store.upload(url, "video bytes".byteInputStream(), "ad-1")
        // The url's last segment goes under the ad id: ".../ads/ad-1/video.mp4" with id "ad-1"
        // gives "ad-1/video.mp4".
        assertEquals("ad-1/video.mp4", saved.assetPath)
        assertEquals("ad-1/video.mp4", store.fetchText(url, "ad-1")!!.assetPath)
        // The pickers open the file under the storage root.
        val onDisk = File("${files.storage.rootPath}/${saved.assetPath}")
        assertEquals("video bytes", onDisk.readText())

        store.delete("ad-1")
        assertNull(store.fetchText(url, "ad-1"))
        assertFalse(onDisk.exists())
        // A second clean of the same ad finds nothing and does not fail.
        store.delete("ad-1")
    }
}
