/*
 * Builds, stores and maintains analytics events. Each event gets a resolved priority and a payload
 * merged from provider fields, device ids, its own fields, timing and extras, which is then
 * filtered and written to the database from a coroutine. Counts of show, hide and initialize
 * attempts live in a shared usage-stat cache, are changed and stored under its lock, and are then
 * reported as events. A one-time install_info event is guarded by a persisted flag in the general
 * storage cache. Stored events can be read back, deleted by id, or re-prioritized, and
 * re-prioritizing also adds device ids to events stored at LOWEST.
 */
package io.tormera.sdk

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.SystemClock
import com.google.gson.reflect.TypeToken
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import java.lang.reflect.Type
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * initTimeMillis is subtracted from SystemClock.elapsedRealtime(), so time_since_init is only
 * meaningful when it comes from the same clock. The database is written on ioDispatcher, while
 * payloads are built on analyticsDispatcher.
 */
internal class AnalyticsEventRepository(
    private val initTimeMillis: Long,
    private val context: Context,
    private val database: BatchOperation<StorableAnalyticEvent>,
    private val idProvider: SdkComponents2,
    private val payloadFieldFilterer: PayloadFilter,
    private val payloadEnricher: EventDataProvider,
    private val sessionDepthCache: DataProvider,
    private val usageStatCache: StorageHolder,
    private val generalStorageCache: GeneralStorageCache,
    private val eventsPriorityProvider: ResourceResolver,
    private val logger: Logger,
    private val analyticsDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher
) : Analytics {


    override fun initialize(context: Context) {
        // A quick check under the lock skips the package lookups once install info is saved. The
        // flag is tested again at the set step, because two calls can both pass this check.
        val wasSaved = synchronized(generalStorageCache.lock) {
            generalStorageCache.cache.installInfoSaved
        }

        if (wasSaved) return

        // If the package lookup fails, the method returns before the flag is set, so a later call
        // tries again.
        val firstInstallTime: Long = try {
            val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pkgInfo.firstInstallTime
        } catch (e: Exception) {
            return
        }

        // Failing to read the install source gives null, and the event is still sent with only the
        // install timestamp.
        val installSource: InstallSourceInfo2? = try {
            val pm = context.packageManager
            val pkg = context.packageName

            // getInstallSourceInfo needs API 30. The packageSource field needs API 33, so API
            // 30–32 reports UNKNOWN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val sourceInfo = pm.getInstallSourceInfo(pkg)
                val installerName = sourceInfo.installingPackageName ?: "unknown"
                val initiatingName = sourceInfo.initiatingPackageName
                val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    when (sourceInfo.packageSource) {
                        PackageInstaller.PACKAGE_SOURCE_STORE -> StorageType.GOOGLE_PLAY
                        PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE -> StorageType.ADB
                        PackageInstaller.PACKAGE_SOURCE_UNSPECIFIED -> StorageType.UNSPECIFIED
                        else -> StorageType.OTHER
                    }
                } else StorageType.UNKNOWN
                InstallSourceInfo2(
                    installerName,
                    initiatingName,
                    source
                )
            } else {
                // Below API 30, only the deprecated installer name is available, so there is no
                // initiating package and no known source.
                @Suppress("DEPRECATION")
                InstallSourceInfo2(
                    installingPackageName = pm.getInstallerPackageName(pkg) ?: "unknown",
                    initiatingPackageName = null,
                    packageSource = StorageType.UNKNOWN
                )
            }
        } catch (e: Exception) {
            null
        }

        // Test-and-set under the lock makes only one caller go on to track. The flag is stored
        // before the event is queued, so a later failure while sending is not retried. If storing
        // throws, the method returns without tracking.
        val shouldTrack = try {
            synchronized(generalStorageCache.lock) {
                if (generalStorageCache.cache.installInfoSaved) {
                    false
                } else {
                    generalStorageCache.cache.installInfoSaved = true
                    generalStorageCache.storage.store(generalStorageCache.cache)
                    true
                }
            }
        } catch (e: Exception) {
            return
        }

        if (!shouldTrack) return

        try {
            // Example: a Play install on API 33 gives install_timestamp as a millisecond string,
            // installing_package_name, and package_source "google_play" (the enum name
            // lowercased). initiating_package_name and package_source may be null.
            val installParams = buildMap {
                put("install_timestamp", firstInstallTime.toString())

                installSource?.let { info ->
                    put("installing_package_name", info.installingPackageName)
                    put("initiating_package_name", info.initiatingPackageName)

                    val storageName = info.packageSource?.name?.lowercase(Locale.ROOT)

                    put("package_source", storageName)
                }
            }

            // Sent at HIGHEST priority through the same save path as every other event.
            showInterstitial(
                AnalyticsEvent(
                    "install_info",
                    installParams,
                    priority = EventPriority.HIGHEST
                )
            )

            "saveInstallInfoIfNeeded - tracked, firstInstallTime=$firstInstallTime"
        } catch (e: Exception) {
        }

    }

    /**
     * Returns at once and does the work in a new coroutine on analyticsDispatcher. Callers never
     * wait for the save, and errors inside it do not reach them.
     */
    override fun showAdWithOptions(
        event: AnalyticsEvent,
        adType: AdType?,
        asset: AssetState?,
        adId: String?,
        adFlowSource: AdFlowSource?,
        segmentControlState: SegmentControlState?,
        connectivityState: ConnectivityState?,
        activityOrientation: ClickSource?,
        extras: Map<String, Any>?
    ) {
        "${event.name} saved into database"
        event.toString()
        "$adType"
        CoroutineScope(analyticsDispatcher).launch {
            // A priority from the resolver overrides the event's own priority, and null keeps the
            // event's. IGNORE drops the event before anything is built.
            val resolvedEventPriority = eventsPriorityProvider.resolve(event)
                ?: event.priority

            if (resolvedEventPriority == EventPriority.IGNORE) {
                return@launch
            }

            val now = Date()
            val timeSinceInit = SystemClock.elapsedRealtime() - initTimeMillis
            val sessionId = idProvider.session.id
            val cookieId = idProvider.cookie.id
            val timestamp = now.time
            // Extras are turned into strings with toString, so an Int 3 becomes "3".
            val loggableExtras = extras?.mapValues { (_, value) -> value.toString() } ?: emptyMap()
            val payloadInternalParams = hashMapOf(
                "time_since_init" to timeSinceInit.toString()
            )

            val payloadFromProvider = payloadEnricher.buildEventParams(
                context,
                adType,
                asset,
                adId,
                adFlowSource,
                segmentControlState,
                connectivityState,
                activityOrientation,
                DateFormatUtils.formatIso8601(now)
            )

            // LOWEST events are saved without device ids. reloadAds adds the ids if a later rule
            // raises such an event's priority.
            val deviceIdsParams = if (resolvedEventPriority == EventPriority.LOWEST) {
                emptyMap()
            } else {
                payloadEnricher.getDeviceIds()
            }

            // With Map plus, later maps win on duplicate keys. If the provider and the extras both
            // set "x", the extras value is kept.
            var mergedRawPayload = payloadFromProvider +
                    deviceIdsParams +
                    event.payload +
                    payloadInternalParams +
                    loggableExtras

            // Apply field filtering
            mergedRawPayload = payloadFieldFilterer.filterPayload(mergedRawPayload)

            // A string-list entry is dropped when any filter matches its key or values. Kept
            // entries are added after the field filter, so they override scalar fields with the
            // same key.
            val fieldFilters = payloadFieldFilterer.createFilters()
            val filteredStringListPayload = event.stringListPayload.filter { (key, values) ->
                fieldFilters.none { it.matchesAny(key, values) }
            }
            mergedRawPayload = mergedRawPayload + filteredStringListPayload

            // The session-depth provider sees the final filtered payload before the event is
            // persisted.
            sessionDepthCache.fetchRecords(
                SessionDepthAnalyticEvent(
                    event.name,
                    mergedRawPayload
                )
            )

            val converter = SdkSingletons.gson

            // Each saved event gets a fresh UUID, and its payload is stored as Gson JSON.
            val eventToSave = StorableAnalyticEvent(
                id = UuidGenerator.INSTANCE.generateUuid().toString(),
                name = event.name,
                timestamp = timestamp,
                sessionId = sessionId,
                cookieId = cookieId,
                payload = converter.toJson(mergedRawPayload),
                priority = resolvedEventPriority
            )

            "$event"

            // The insert runs on ioDispatcher, and the analytics coroutine waits for it.
            withContext(ioDispatcher) {
                database.publishAsync(eventToSave)
            }
        }

    }

    /**
     * A null ad leaves type, asset, id, flow source, segment state and extras all null.
     */
    override fun showBanner(
        event: AnalyticsEvent,
        ad: Ad?,
        connectivityState: ConnectivityState?,
        activityOrientation: ClickSource?
    ) {
        showAdWithOptions(
            event,
            ad?.type,
            ad?.advertising,
            ad?.adId,
            ad?.adFlowSource,
            ad?.segmentControlState,
            connectivityState,
            activityOrientation,
            ad?.extras
        )
    }

    /**
     * Fills every ad-specific argument with null.
     */
    override fun showInterstitial(event: AnalyticsEvent, adType: AdType?, connectivityState: ConnectivityState?) {
        showAdWithOptions(event, adType, null, null, null, null, connectivityState, null, null)
    }

    /**
     * The cast fails if the database is not AnalyticEventDaoImpl. That failure, like a load error,
     * is caught and yields an empty list. Stored millisecond timestamps are formatted as ISO 8601.
     */
    override suspend fun fetchAds(): List<AnalyticEvent> {
        return try {
                (database as AnalyticEventDaoImpl).loadAll()
            }catch(e: Exception){
                emptyList<StorableAnalyticEvent>()
            }.map {
                AnalyticEvent(
                    it.id,
                    it.name,
                    date = DateFormatUtils.formatIso8601(Date(it.timestamp)),
                    it.payload,
                    it.sessionId,
                    it.cookieId,
                    it.priority
                )
            }
    }

    /**
     * Deletes through the same chunked database call that reloadAds uses to drop IGNORE events.
     */
    override suspend fun discardAds(ids: List<String>) {
        "deleteEvents - ids = $ids"
        database.sendInChunks(ids)
    }

    /**
     * Applies the current priority rules to events already stored. If loading fails, nothing
     * changes.
     */
    override suspend fun reloadAds() {
        val events = try {
            (database as AnalyticEventDaoImpl).loadAll()
        } catch (e: Exception) {
            return
        }

        val idsToDelete = mutableListOf<String>()
        val eventsToUpdate = mutableListOf<Pair<StorableAnalyticEvent, EventPriority>>()

        // A null from the resolver leaves the event alone. A priority is rewritten only when the
        // new weight is below the stored one: a stored weight of 3 with a resolved weight of 1 is
        // updated, and a resolved 5 is not.
        events.forEach { event ->
            val resolvedPriority = eventsPriorityProvider.resolve(event.name)
                ?: return@forEach

            if (resolvedPriority == EventPriority.IGNORE) {
                idsToDelete.add(event.id)
            } else if (resolvedPriority.weight < event.priority.weight) {
                eventsToUpdate.add(Pair(event, resolvedPriority))
            }
        }

        // Returning here avoids switching to ioDispatcher when there is nothing to write.
        if (idsToDelete.isEmpty() && eventsToUpdate.isEmpty()) return

        withContext(ioDispatcher) {
            if (idsToDelete.isNotEmpty()) {
                idsToDelete.joinToString()
                database.sendInChunks(idsToDelete)
            }

            if (eventsToUpdate.isEmpty()) {
                return@withContext
            }

            eventsToUpdate.joinToString { "${it.first.name}:${it.second}" }


            @Suppress("LocalVariableName")
            val DEVICE_IDS_PAYLOAD: Map<String, String> by lazy {
                try {
                    val filteredIds = payloadFieldFilterer.filterPayload(payloadEnricher.getDeviceIds())
                    filteredIds.filterValues { it != null }.mapValues { it.value!! }
                } catch (e: Exception) {
                    emptyMap()
                }
            }

            // Process DB updates in chunks.
            eventsToUpdate.chunked(200).forEach { chunk ->
                val converter = SdkSingletons.gson
                val updatedEvents = chunk.map { (oldEvent, newPriority) ->
                    val newPayload = if (oldEvent.priority == EventPriority.LOWEST) {
                        // Only events stored at LOWEST lack device ids. Their payload is parsed,
                        // the ids are merged in (replacing keys with the same name), and the
                        // result is serialized again. If parsing fails, the old payload is kept.
                        try {
                            val payloadMap: MutableMap<String, Any?> = converter.fromJson(
                                oldEvent.payload,
                                PAYLOAD_TYPE
                            ) ?: mutableMapOf()

                            payloadMap.putAll(DEVICE_IDS_PAYLOAD)

                            converter.toJson(payloadMap)
                        } catch (e: Exception) {
                            oldEvent.payload
                        }
                    } else {
                        oldEvent.payload
                    }

                    // Id, name, timestamp, session and cookie are copied unchanged. Only the
                    // payload and priority differ.
                    StorableAnalyticEvent(
                        id = oldEvent.id,
                        name = oldEvent.name,
                        timestamp = oldEvent.timestamp,
                        sessionId = oldEvent.sessionId,
                        cookieId = oldEvent.cookieId,
                        payload = newPayload,
                        priority = newPriority
                    )
                }

                // Each chunk of up to 200 events is written in one batch call, so 450 updates
                // become batches of 200, 200 and 50.
                database.runBatch(*updatedEvents.toTypedArray())
            }
        }
    }


    /**
     * Registers the callback for changes to stored StorableAnalyticEvent rows. The caller holds
     * the returned Cancellable.
     */
    override fun schedule(changed: () -> Unit): Cancellable {
        return database.observe(
            clazz = StorableAnalyticEvent::class.java,
            callback = changed
        )
    }

    /**
     * Launches the flush on ioDispatcher and returns without waiting for it.
     */
    override fun stop() {
        CoroutineScope(ioDispatcher).launch {
            database.flush()
        }
    }

    /**
     * The per-type counter is incremented and stored under the lock, so concurrent calls get
     * distinct counts. The third rewarded attempt reports "3". Keys from adFlowSource.toMap
     * replace "count" if they share that name.
     */
    override fun registerAd(
        adType: AdType,
        adFlowSource: AdFlowSource
    ) {
        val count = synchronized(usageStatCache.lock) {
            val cache = usageStatCache.cache
            val currentAttempt = when (adType) {
                AdType.REWARDED -> ++cache.showRewardedAttempt
                AdType.INTERSTITIAL -> ++cache.showInterstitialAttempt
                AdType.BANNER -> ++cache.showBannerAttempt
            }
            usageStatCache.storage.store(cache)
            currentAttempt
        }

        showInterstitial(
            AnalyticsEvent(
                "show_attempt",
                mapOf("count" to count.toString()) + adFlowSource.toMap()
            ), adType
        )
    }

    /**
     * Only BANNER has a hide counter. REWARDED and INTERSTITIAL throw IllegalStateException before
     * any counter changes or any event is sent.
     */
    override fun unregisterAd(adType: AdType) {
        val count = synchronized(usageStatCache.lock) {
            when (adType) {
                AdType.REWARDED -> throw IllegalStateException("Cannot hide rewarded ad")
                AdType.INTERSTITIAL -> throw IllegalStateException("Cannot hide interstitial ad")
                AdType.BANNER -> {
                    val cache = usageStatCache.cache
                    val currentHide = ++cache.hideBannerAttempt
                    usageStatCache.storage.store(cache)
                    currentHide
                }
            }
        }
        showInterstitial(
            AnalyticsEvent(
                "hide_attempt",
                mapOf("count" to count.toString())
            ), adType
        )
    }

    /**
     * Each call increments and stores initializeAttempt, then reports the new count at HIGHEST
     * priority.
     */
    override fun reset() {
        val count = synchronized(usageStatCache.lock) {
            val cache = usageStatCache.cache
            val currentAttempt = ++cache.initializeAttempt
            usageStatCache.storage.store(cache)
            currentAttempt
        }
        showInterstitial(
            AnalyticsEvent(
                "initialize_attempt",
                mapOf("count" to count.toString()),
                priority = EventPriority.HIGHEST
            )
        )
    }

    private companion object {

        /**
         * Runtime type Gson needs to parse a stored JSON payload back into a map in reloadAds.
         */
        private val PAYLOAD_TYPE: Type = object : TypeToken<Map<String, Any?>>() {}.type
    }
}
