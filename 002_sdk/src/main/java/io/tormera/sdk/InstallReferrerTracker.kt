/*
 * Reads the Play install referrer once per install and reports it as an install_referrer_success
 * analytics event. connectReferrerClient starts the connection unless the persisted flag says this
 * was already done. The service then calls back into the two listener methods. A disconnect
 * triggers reconnects, bounded by retryCount. An OK or FEATURE_NOT_SUPPORTED answer persists the
 * flag under the store's lock and ends the connection, so later launches skip the work.
 */
package io.tormera.sdk

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InstallReferrerTracker(
    private val context: Context,
    private val generalStorageCache: LockedStore,
    private val repository: AdSession,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) : InstallReferrerStateListener {
    private lateinit var referrerClient: InstallReferrerClient
    /**
     * Counts disconnects, and is shared by both callbacks.
     */
    private var retryCount = 0
    private val maxRetries = 3

    private fun isRetrievedReferrer() =
        synchronized(generalStorageCache.lock) { generalStorageCache.cache.isInstallReferrerTracked }

    fun connectReferrerClient() {
        // Returns early once an earlier OK or FEATURE_NOT_SUPPORTED answer has been stored.
        if (isRetrievedReferrer()) return
        referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(this)
    }

    override fun onInstallReferrerServiceDisconnected() {
        retryCount += 1
        // Starting from 0, the first three disconnects reconnect (count 1, 2, 3). The fourth makes
        // it 4, which is above 3, so the connection ends.
        if (retryCount <= maxRetries) referrerClient.startConnection(this) else referrerClient.endConnection()
    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // The referrer read and the storage write run on ioDispatcher rather than on the
        // callback's thread.
        CoroutineScope(ioDispatcher).launch {
            logger.d("onInstallReferrerSetupFinished - responseCode = $responseCode")

            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                // Failures while reading or tracking are swallowed, and an OK answer still marks
                // the referrer as tracked below.
                try {
                    val referrerDetails = referrerClient.installReferrer
                    val referrer = referrerDetails.installReferrer
                    repository.trackEvent(
                        AnalyticEventMeta(
                            name = "install_referrer_success",
                            payload = mapOf("referrer" to referrer),
                        ),
                        null, null, null,
                    )
                } catch (e: Exception) {
                    // no-op
                }
            }

            // a final answer from the referrer service: remember it and stop reconnecting
            if (listOf(
                    InstallReferrerClient.InstallReferrerResponse.OK,
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                ).contains(responseCode)
            ) {
                // The cache flag and the stored copy are updated together under the lock.
                synchronized(generalStorageCache.lock) {
                    generalStorageCache.cache.isInstallReferrerTracked = true
                    generalStorageCache.storage.general = generalStorageCache.cache
                }
                // A disconnect after this point raises the count above maxRetries and ends the
                // connection instead of reconnecting.
                retryCount = maxRetries
                referrerClient.endConnection()
            }
        }
    }
}
