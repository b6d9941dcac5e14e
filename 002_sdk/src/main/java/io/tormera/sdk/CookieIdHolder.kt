package io.tormera.sdk

internal class CookieIdHolder(storage: KeyValueStore) {
    var cookieId: String

    init {
        // A missing id is generated once and persisted, so later instances reuse it.
        var id = storage.get(SdkComponents1.COOKIE_STORAGE_KEY) as CookieId?
        if (id == null) {
            id = CookieId(UUIDv7.generate().toString())
            storage.put(SdkComponents1.COOKIE_STORAGE_KEY, id)
        }
        cookieId = id!!.id
    }
}
