package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SdkComponents2 {
    lateinit var session: SessionIdHolder
    lateinit var cookie: CookieIdHolder
    lateinit var advertising: AdvertisingIdProvider
    lateinit var android: AndroidIdProvider
    lateinit var environment: AppSetIdProvider
    lateinit var tracker: AdjustIdStore
    lateinit var uiState: AppsFlyerIdManager

    /**
     * Must run before any property is read, or lateinit access throws. Calling it again replaces
     * every instance.
     */
    fun init(context: Context, storage: BannerStorage) {
        // This logger is used only by the tracker.
        val logger = TaggedLogger(tag = ClassNameUtils.getSimpleClassName(AdjustIdStore::class.java))

        cookie = CookieIdHolder(storage)
        session = SessionIdHolder()
        advertising = DefaultAdvertisingIdProvider(context)
        android = AndroidIdProvider(context)
        environment = AppSetIdProvider(context)
        tracker = AdjustIdStore(context, storage, logger, ioDispatcher = Dispatchers.IO).apply {
            // start loading the id in the background when none is known yet
            if (id == null) {
                if (isAvailable()) {
                    // This scope is tied to no lifecycle, so the load is never cancelled. It only
                    // starts when no id is known and the store reports itself available.
                    CoroutineScope(ioDispatcher).launch { loadId() }
                }
            }
        }
        uiState = AppsFlyerIdManager(context, storage, TaggedLogger(tag = ClassNameUtils.getSimpleClassName(AppsFlyerIdManager::class.java)), uiDispatcher = Dispatchers.Main)
    }
}
