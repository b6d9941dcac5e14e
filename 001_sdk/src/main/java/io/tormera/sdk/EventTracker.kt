/*
 * Records analytics events into a local database and maintains the stored rows. trackDetailedEvent
 * is the single write path: the other track and record methods build an AnalyticEventMeta and
 * delegate to it. It resolves a priority, builds and filters the payload, feeds two caches and
 * stores the row asynchronously. The attempt counters in usageStatCache and the install flag in
 * generalStorageCache are read and changed only while holding their lock, then persisted through
 * their storage. loadSessions, clearSessions and removeSessions read, re-prioritize and delete
 * stored rows, with database writes moved onto ioDispatcher.
 */
package io.tormera.sdk

import android.content.Context
import android.content.pm.InstallSourceInfo
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.SystemClock
import com.google.gson.reflect.TypeToken
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import java.lang.reflect.Type
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements AdSession over the injected stores. sessionStartTime is subtracted from each event's
 * millisSinceBoot to give time_since_init. analyticsDispatcher runs payload building and
 * ioDispatcher runs the database calls.
 */
internal class EventTracker(
    private val sessionStartTime: Long,
    private val context: Context,
    private val database: AnalyticEventDao,
    private val idProvider: SdkComponents2,
    private val payloadFieldFilterer: PayloadFilter,
    private val payloadEnricher: AnalyticsParamsProvider,
    private val sessionDepthCache: EventCounter,
    private val mediationRevenueCache: MediationEventHandler,
    private val usageStatCache: StorageHolder,
    private val generalStorageCache: LockedStore,
    private val eventsPriorityProvider: AppPriorityProvider,
    private val logger: Logger,
    private val analyticsDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
) : AdSession {
    /**
     * Converts stored rows back into AnalyticEvent and formats the stored epoch-millis timestamp
     * as ISO 8601. A load failure is logged and yields an empty list instead of throwing, so
     * callers cannot tell an error from an empty table.
     */
    override suspend fun loadSessions(): List<AnalyticEvent> {
        logger.v { "loadEvents" }
        val events = try {
            database.loadAll().orEmpty()
        } catch (e: Exception) {
            logger.e(e) { "loadEvents - failed to load" }
            emptyList()
        }
        return events.map {
            AnalyticEvent(
                id = it.id,
                name = it.name,
                timestamp = Date(it.timestamp).formatIso8601(),
                sessionId = it.sessionId,
                payload = it.payload,
                cookieId = it.cookieId,
                priority = it.priority
            )
        }
    }

    /**
     * Returns at once. Everything below runs in a new coroutine on analyticsDispatcher, so the row
     * is written later and a failure inside that coroutine does not reach the caller.
     */
    override fun trackDetailedEvent(
        event: AnalyticEventMeta,
        adType: AdType?,
        advertising: Advertising?,
        objectId: String?,
        adFlowSource: AdFlowSource?,
        segment: SegmentControlState?,
        networkStatus: NetworkStatus?,
        clickSource: ClickSource?,
        extras: Map<String, Any?>?,
        renderType: RenderType?,
        timestamp: EventTime?
    ) {
        logger.v { "${event.name} saved into database" }
        logger.v { "$event, $adType" }
        CoroutineScope(analyticsDispatcher).launch {
            // A priority from eventsPriorityProvider overrides the event's own. IGNORE drops the
            // event before the caches or the database see it.
            val priority = eventsPriorityProvider.resolve(event) ?: event.priority
            if (priority == EventPriority.IGNORE) {
                return@launch
            }
            // только на финальном этапе фиксируем время в unix timestamp и конвертируем в iso для записи в БД
            val eventTime = timestamp ?: EventTime(
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
            )
            // When the caller passed no timestamp, the current wall clock and boot clock are read
            // here. In that case buildEventParams still receives timestamp = null and gets only
            // the formatted time.
            val unixTimestamp = Date(eventTime.epochMillis)
            // Example: millisSinceBoot 15000 and sessionStartTime 12000 give time_since_init
            // "3000".
            val timeSinceInit = eventTime.millisSinceBoot - sessionStartTime
            val session = idProvider.session
            val cookie = idProvider.cookie

            // Extras values are turned into strings with toString; null extras and null values add nothing.
            val _extras = extras?.filterValues { it != null }?.mapValues { it.value.toString() } ?: emptyMap()

            val payload = hashMapOf(
                "time_since_init" to timeSinceInit.toString(),
            )

            val formattedTimestamp = unixTimestamp.formatIso8601()
            // LOWEST events are stored without advertising identifiers. clearSessions adds them
            // later if the stored priority is replaced.
            val ignoreIdentifiers = priority == EventPriority.LOWEST
            val commonParams =
                payloadEnricher.buildEventParams(
                    context,
                    adType,
                    advertising,
                    objectId,
                    adFlowSource,
                    segment,
                    networkStatus,
                    clickSource,
                    renderType,
                    formattedTimestamp,
                    timestamp = timestamp?.millisSinceBoot,
                )

            // идентификаторы отправляются только для приоритетов > LOWEST
            val identifiers =
                if (!ignoreIdentifiers) payloadEnricher.getAdvertisingIdentifiers() else emptyMap()

            // Map plus keeps the right-hand value on a key clash, so extras override
            // time_since_init, which overrides event.payload, then identifiers, then commonParams.
            // For example, extras {"count": 5} beat event.payload {"count": "1"}, and "5" is
            // stored.
            val _payload = commonParams + identifiers + event.payload + payload + _extras

            // фильтруем payload; поля-списки, совпадающие с правилами, отбрасываются
            val filtered = payloadFieldFilterer.filterPayload(_payload)
            // stringListPayload does not go through filterPayload, so the rules are fetched here.
            // A list field survives only when no rule's matchesAny accepts its key and value, so
            // with no rules every list field is kept.
            val rules = payloadFieldFilterer.createFilters()
            val payloadListOfStrings = event.stringListPayload.filter { field ->
                val existsInFieldsToCollect = rules.any { rule ->
                    rule.matchesAny(
                        field.key,
                        field.value
                    )
                }
                !existsInFieldsToCollect
            }
            // List fields are added last, so one sharing a key with a scalar field replaces it.
            val combinedPayload = filtered + payloadListOfStrings

            // после фильтрации проталкиваем событие в другие кеши
            sessionDepthCache.fetchRecords(SessionDepthAnalyticEvent(event.name, combinedPayload))
            mediationRevenueCache.accept(SessionDepthAnalyticEvent(event.name, combinedPayload))

            // Each call gets a fresh id, so tracking the same event twice stores two rows.
            val id = UuidGenerator.INSTANCE.generateUuid().toString()

            val storableEvent =
                StorableAnalyticEvent(
                    id = id,
                    sessionId = session.uuid,
                    name = event.name,
                    timestamp = unixTimestamp.time,
                    payload = SdkSingletons.gson.toJson(combinedPayload),
                    cookieId = cookie.id,
                    priority = priority,
                )
            logger.v { "save $event" }
            // Only the write moves to ioDispatcher, and the coroutine suspends until this block
            // finishes.
            withContext(ioDispatcher) {
                database.publishAsync(arrayOf(storableEvent))
            }
        }
    }


    /**
     * Shorthand for trackDetailedEvent with only ad type, network status and extras. Every other
     * detail is null, so the event time is read when the coroutine runs.
     */
    override fun trackEvent(
        event: AnalyticEventMeta,
        adType: AdType?,
        networkStatus: NetworkStatus?,
        extras: Map<String, Any?>?
    ) = trackDetailedEvent(event, adType, null, null, null, null, networkStatus, null, extras, null, null)

    /**
     * Spreads an Ad's fields into trackDetailedEvent. renderType is passed only when the ad is a
     * PlayerAdObject, and a null ad leaves all ad fields null.
     */
    override fun trackEventWithData(
        event: AnalyticEventMeta,
        ad: Ad?,
        networkStatus: NetworkStatus?,
        clickSource: ClickSource?
    ) =
        trackDetailedEvent(
            event,
            ad?.type,
            ad?.advertising,
            ad?.objectId,
            ad?.adFlowSource,
            ad?.segmentControlState,
            networkStatus,
            clickSource,
            ad?.extras,
            (ad as? PlayerAdObject)?.renderType,
            null
        )

    /**
     * Increments initializeAttempt and persists it under the lock before tracking, so the stored
     * count changes even if the event is later dropped. Starting from 0, the first call sends
     * count "1" at HIGHEST priority.
     */
    override fun flush() {
        val attemptNumber = synchronized(usageStatCache.lock) {
            with(usageStatCache.cache) {
                initializeAttempt++
                usageStatCache.storage.setState(this)
                initializeAttempt
            }
        }

        trackEvent(
            AnalyticEventMeta(
                "initialize_attempt",
                mapOf("count" to attemptNumber.toString()),
                priority = EventPriority.HIGHEST
            ),
            null,
            null,
            null
        )
    }

    /**
     * Sends install_info at most once per stored flag. The first locked read only skips the
     * package manager work when the flag is already set. The flag is checked again and set in one
     * locked block below, so two concurrent calls cannot both track.
     */
    override fun initialize(context: Context) {
        val isInstallationTracked = synchronized(generalStorageCache.lock) {
            generalStorageCache.cache.isInstallInfoTracked
        }
        if (isInstallationTracked) {
            logger.v { "isInstallationTracked - true" }
            return
        }
        // A failure here returns before the flag is set, so a later call tries again.
        val firstInstallTime = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
                .firstInstallTime
        } catch (e: Exception) {
            logger.e(e) { "getInstallationTimestamp failed" }
            return
        }
        val installSourceInfo = try {
            val pm = context.packageManager
            // Below API 30 a placeholder string is used, so the is-check fails and the deprecated
            // getInstallerPackageName branch runs.
            val installerPackageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName)
            } else {
                "dummy" // на старых версиях API InstallSourceInfo недоступен
            }
            if (installerPackageName is InstallSourceInfo) {
                val packageName = installerPackageName.installingPackageName
                val initiatingPackage = installerPackageName.initiatingPackageName
                // packageSource is read only from API 33 on. The PackageInstaller constants become
                // codes 1 to 4, which ItemSources.sourceName turns into names later, and 5 is used
                // when the field is unavailable.
                val packageSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    when (installerPackageName.packageSource) {
                        PackageInstaller.PACKAGE_SOURCE_UNSPECIFIED -> 3
                        PackageInstaller.PACKAGE_SOURCE_STORE -> 1
                        PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE -> 2
                        else -> 4
                    }

                } else {
                    5
                }
                // A null installingPackageName is stored as "unknown", while the initiating
                // package may stay null.
                InstallSourceInfo2(
                    packageName ?: "unknown",
                    initiatingPackage,
                    packageSource
                )
            } else {
                @Suppress("DEPRECATION") val installerPackageName =
                    pm.getInstallerPackageName(context.packageName) ?: "unknown"
                InstallSourceInfo2(
                    installingPackageName = installerPackageName,
                    initiatingPackageName = null,
                    packageSource = 5
                )
            }
        } catch (e: Exception) {
            // A failure leaves installSourceInfo null, and install_info is then sent with only
            // install_timestamp.
            logger.e(e) { "failed installSourceInfo" }
            null
        }

        // The flag is set and persisted before the event is tracked, so a failed tracking attempt
        // is not retried.
        val needTrackInstallInfo = try {
            val needTrack = synchronized(generalStorageCache.lock) {
                if (generalStorageCache.cache.isInstallInfoTracked) {
                    false
                } else {
                    generalStorageCache.apply {
                        cache.isInstallInfoTracked = true
                        generalStorageCache.storage.general = cache
                    }
                    true
                }
            }
            needTrack
        } catch (e: Exception) {
            logger.e(e) { "failed reading from cache" }
            return
        }

        if (needTrackInstallInfo) {
            // This try covers only building the maps and launching the coroutine. Errors while
            // saving happen inside trackDetailedEvent's coroutine and are not caught here.
            try {
                val firstTimestampParams = mapOf(
                    "install_timestamp" to firstInstallTime.toString(),
                )
                val installSourceParams = installSourceInfo?.let {
                    mapOf(
                        "installing_package_name" to it.installingPackageName,
                        "initiating_package_name" to it.initiatingPackageName,
                        "package_source" to if (it.packageSource == 0) null else ItemSources.sourceName(it.packageSource).lowercase(),
                    )
                } ?: emptyMap()
                trackEvent(
                    AnalyticEventMeta(
                        "install_info",
                        firstTimestampParams + installSourceParams,
                        priority = EventPriority.HIGHEST
                    ),
                    null,
                    null,
                    null
                )
                logger.d { "saveInstallInfoIfNeeded - tracked, firstInstallTime=$firstInstallTime" }
            } catch (e: Exception) {
                logger.e(e) { "failed saving firstInstallTime to database" }
            }
        } else {
            logger.v { "saveInstallInfoIfNeeded - skipped" }
        }
    }

    /**
     * Increments and persists the counter for this ad type under the lock. It then sends
     * show_attempt with that count plus the adFlowSource map; for example, a counter at 2 becomes
     * 3 and count "3" is sent.
     */
    override fun recordEvent(adType: AdType, adFlowSource: AdFlowSource, extras: Map<String, Any?>?) {
        val attemptNumber = synchronized(usageStatCache.lock) {
            with(usageStatCache.cache) {
                val current = when (adType) {
                    AdType.REWARDED -> ++showRewardedAttempt
                    AdType.INTERSTITIAL -> ++showInterstitialAttempt
                    AdType.BANNER -> ++showBannerAttempt
                }
                usageStatCache.storage.setState(this)
                current
            }
        }

        trackEvent(
            AnalyticEventMeta(
                "show_attempt",
                mapOf("count" to attemptNumber.toString()) + adFlowSource.toMap()
            ),
            adType,
            null,
            extras
        )
    }

    /**
     * Only BANNER has a hide counter. REWARDED and INTERSTITIAL throw IllegalStateException inside
     * the lock before anything is persisted or tracked, and synchronized releases the lock as the
     * exception leaves.
     */
    override fun recordSimpleEvent(adType: AdType) {
        val attemptNumber = synchronized(usageStatCache.lock) {
            with(usageStatCache.cache) {
                val current = when (adType) {
                    AdType.REWARDED -> throw java.lang.IllegalStateException("Cannot hide rewarded ad")
                    AdType.INTERSTITIAL -> throw java.lang.IllegalStateException("Cannot hide interstitial ad")
                    AdType.BANNER -> ++hideBannerAttempt
                }
                usageStatCache.storage.setState(this)
                current
            }
        }
        trackEvent(
            AnalyticEventMeta(
                "hide_attempt",
                mapOf("count" to attemptNumber.toString())
            ),
            adType,
            null,
            null
        )
    }


    /**
     * Returns the database's holder directly, and the tracker keeps no reference to the
     * subscription.
     */
    override fun schedule(changed: () -> Unit): BlockHolder {
        logger.v { "subscribe" }

        // The database keys each observer by a random id, so separate subscriptions don't replace
        // each other; the returned holder removes this one.
        return database.observe(
            type = StorableAnalyticEvent::class.java,
            changed = changed
        )
    }


     /**
      * Returns before the database is cleared, because the flush runs in a new coroutine on
      * ioDispatcher.
      */
     override operator fun invoke() {
        logger.v { "clear" }

        CoroutineScope(ioDispatcher).launch {
            logger.v { "clear - inside launch" }
            database.flush()
        }
    }

    /**
     * Re-applies current priorities to stored rows. Rows whose name now resolves to IGNORE are
     * deleted, and rows whose resolved priority has a lower value than the stored one are
     * rewritten with it. Rows with no resolved priority or an equal or higher value are left
     * alone. Example: a stored value of 3 is rewritten when the resolved value is 1, and skipped
     * when it is 3 or 4.
     */
    override suspend fun clearSessions() {
        logger.v { "clearEvents" }
        // A load failure leaves the table untouched.
        val items = try {
            database.loadAll().orEmpty()
        } catch (e: Exception) {
            logger.w { "clearEvents - failed to load" }
            return
        }

        val ignored = ArrayList<String>()
        val updated = ArrayList<Pair<StorableAnalyticEvent, EventPriority>>()

        for (item in items) {
            // если приоритет не задан, то пропускаем
            val priority = eventsPriorityProvider.resolve(item.name) ?: continue
            if (priority == EventPriority.IGNORE) {
                // если на текущий момент событие игнорируется, то удаляем его из БД
                ignored.add(item.id)
                continue
            }
            if (priority.value >= item.priority.value) {
                // если приоритет не нужно изменять и не нужно удалять, то пропускаем дальше
                continue
            }

            updated.add(item to priority)
        }
        // Returns without switching dispatchers when nothing needs to change.
        if (ignored.isEmpty() && updated.isEmpty()) {
            logger.v { "clearSessions - no changes" }
            return
        }

        withContext(ioDispatcher) {
            if (ignored.isNotEmpty()) {
                logger.d { "deleteEvents - ids = ${ignored.joinToString()}" }
                // Deletions run first and do not depend on the updates.
                database.sendInChunks(ignored)
            }
            if (updated.isEmpty()) {
                return@withContext
            }

            logger.d { "clearEvents - ids = ${updated.joinToString { "${it.first.name}:${it.second}" }}" }

            // Lazy, so advertising identifiers are fetched at most once, and only when an updated
            // row was stored at LOWEST. They pass through the same payload filter, nulls are
            // dropped and values are cast to String. Any failure, including a non-String value,
            // yields an empty map.
            val identifiers by lazy {
                try {
                    payloadFieldFilterer.filterPayload(payloadEnricher.getAdvertisingIdentifiers())
                        .filterValues { it != null }
                        .mapValues { it.value as String }
                } catch (e1: Exception) {
                    logger.e(e1) { "failed to get advertising ids" }
                    // игнорируем ошибки и обновляем события на то, что есть
                    emptyMap()
                }
            }

            // разбиваем на части по 200 элементов
            updated.chunked(200).forEach { chunk ->
                database.runBatch(chunk.map { (item, priority) ->
                    val payload = if (item.priority != EventPriority.LOWEST) {
                        // Rows not stored at LOWEST already received identifiers in
                        // trackDetailedEvent, so their payload is kept as is.
                        item.payload
                    } else {
                        try {
                            // мержим уже существующий payload и дополнительное
                            val payload = SdkSingletons.gson
                                .fromJson<MutableMap<String, Any?>?>(
                                    item.payload,
                                    mapType
                                )
                                ?: mutableMapOf()
                            // Identifiers overwrite existing keys of the same name. A JSON null
                            // payload becomes an empty map first, and a parse failure keeps the
                            // old payload.
                            payload += identifiers
                            SdkSingletons.gson.toJson(payload)
                        } catch (e2: Exception) {
                            logger.e(e2) { "failed to merge payload" }
                            item.payload
                        }
                    }
                    // Only priority and possibly payload change, while id, timestamp, session and
                    // cookie are copied. Each runBatch gets up to 200 rows, so 450 updates make
                    // batches of 200, 200 and 50.
                    StorableAnalyticEvent(
                        id = item.id,
                        name = item.name,
                        timestamp = item.timestamp,
                        sessionId = item.sessionId,
                        cookieId = item.cookieId,
                        priority = priority,
                        payload = payload
                    )
                }.toTypedArray())
            }

            logger.v { "clearEvents - done" }
        }
    }

    /**
     * Uses the same chunked delete that clearSessions uses for ignored rows.
     */
    override suspend fun removeSessions(ids: List<String>) {
        logger.d { "deleteEvents - ids = $ids" }
        database.sendInChunks(ids)
    }

    companion object {
        /**
         * TypeToken keeps the generic map type at runtime so Gson can parse a payload into a
         * MutableMap.
         */
        private val mapType: Type = object : TypeToken<MutableMap<String, Any>>() {}.type
    }
}
