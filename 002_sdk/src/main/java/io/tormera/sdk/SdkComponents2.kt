/*
 * Builds the SDK's id holders and providers in a single init call, sharing one storage between
 * them. It also starts a background Adjust id load when no id is cached yet.
 */
package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SdkComponents2 {
    /**
     * Every field is lateinit, so reading any of them before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var session: RequestIdHolder
    lateinit var cookie: CookieIdHolder
    lateinit var advertising: AdvertisingIdProvider
    lateinit var android: DeviceIdProvider
    lateinit var appSet: AppSetIdProvider
    lateinit var adjust: AdjustIdStore
    lateinit var appsflyer: AppsFlyerIdManager

    fun init(context: Context, storage: KeyValueStore) {
        // This logger is tagged with AdjustIdStore's name and is passed only to adjust.
        val logger = TaggedLogger(tag = ClassNameUtils.getSimpleClassName(AdjustIdStore::class.java))

        cookie = CookieIdHolder(storage)
        session = RequestIdHolder()
        advertising = AdvertisingIdProvider(context)
        android = DeviceIdProvider(context)
        appSet = AppSetIdProvider(context)
        // Built with Dispatchers.IO, which the apply block below also uses for its launch.
        adjust = AdjustIdStore(context, storage, logger, ioDispatcher = Dispatchers.IO).apply {
            // start loading the id in the background when none is known yet
            if (cachedAdjustId == null) {
                // The load starts only when no id is cached and isEncodedClassPresent is true. It
                // runs on a new scope with no handle kept, so init returns before it finishes.
                if (isEncodedClassPresent()) {
                    CoroutineScope(ioDispatcher).launch { AdvertisingIdLoader(this@apply).load() }
                }
            }
        }
        // Unlike adjust, this manager gets the Main dispatcher and its own logger.
        appsflyer = AppsFlyerIdManager(context, storage, TaggedLogger(tag = ClassNameUtils.getSimpleClassName(AppsFlyerIdManager::class.java)), mainDispatcher = Dispatchers.Main)
    }
}
