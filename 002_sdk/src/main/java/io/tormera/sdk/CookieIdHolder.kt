/*
 * Loads the stored cookie ID, or on first use creates a random UUID and saves it, so instances
 * that share the storage get the same id.
 */
package io.tormera.sdk

internal class CookieIdHolder(storage: KeyValueStore) {
    var id: String

    init {
        var cookieId = storage.get<CookieId>(StorageKey.COOKIE_STORAGE_KEY)
        if (cookieId == null) {
            cookieId = CookieId(UuidGenerator.INSTANCE.generateUuid().toString())
            storage.put(StorageKey.COOKIE_STORAGE_KEY, cookieId)
        }
        id = cookieId.id
    }
}
