/*
 * Reads the user context once at construction and serves that same instance from get. save merges
 * updates into its attributes under a mutex, then writes the whole context back.
 */
package io.tormera.sdk

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MutexDataStore(private val storage: UserContextHolder) :
    ProfileProvider,
    ValueConsumer<UserContext> {

    private val mutex = Mutex()
    private val data = storage.getUserContext()

    override fun get(): UserContext = data

    suspend fun save(updates: Map<String, Any>) {
        // The lock serializes concurrent saves; get does not take it.
        mutex.withLock {
            val attributes = data.userAttributes
            // Keys already present are overwritten, and an empty map still rewrites storage.
            for ((key, value) in updates) {
                attributes[key] = value
            }
            storage.setUserContext(data)
        }
    }
}
