package io.tormera.sdk

import com.google.gson.Gson

/**
 * The user context as the manifest requests carry it, and the one the last successful fetch sent.
 */
internal interface UserContextStore {
    fun current(): String

    val lastSent: String?
}

internal class UserContextSaver(
    private val userContextCache: AttributesProvider,
    private val gson: Gson,
) : UserContextStore {
    @Volatile
    override var lastSent: String? = null

    override fun current(): String = gson.toJson(userContextCache.get())

    /**
     * Records [userContext] as sent, once the manifest request that carried it succeeded.
     */
    fun markSent(userContext: UserContext?) {
        lastSent = gson.toJson(userContext)
    }
}

/**
 * Handed to [AdSyncManager]: marks the user context of each applied manifest response as sent.
 */
internal class UserContextCanceller(private val saver: UserContextSaver) : (UserContext?) -> Unit {
    override fun invoke(userContext: UserContext?) = saver.markSent(userContext)
}
