/*
 * Holds the current session manifest and spreads its token, meta and tracker config into three
 * holders, then notifies observers. At construction it seeds itself from the stored session. Later
 * manifests arrive through setData or the DataListener accept callback, and both do the same
 * apply-then-notify work.
 */
package io.tormera.sdk

internal class SessionDataStore(storage: SessionStore) : Observable<ManifestDTO?>(
    AdLogger(LogTags.tagFor(SessionDataStore::class.java))), DataListener {

    val advertiserStore = CurrentValueHolder.getInstance()
    val purchaseStore = ClockSource()
    val stringStore = StringHolder()
    var loaded = false

    init {
        val manifest = storage.getSession()?.manifest
        setData(manifest)
    }

    fun setData(manifest: ManifestDTO?) {
        applyData(manifest)
        notifyObservers(manifest)
    }

    override fun accept(data: ManifestDTO) {
        applyData(data)
        notifyObservers(data)
    }

    /**
     * Runs [action] each time a manifest is set; the subscription removes it.
     */
    fun addOnLoadedListener(action: () -> Unit): Subscription = subscribe { if (it != null) action() }

    /**
     * A null manifest passes null into each holder and sets loaded to false.
     */
    private fun applyData(w: ManifestDTO?) {
        stringStore.accept(w?.token)
        advertiserStore.value.set(w?.meta)
        purchaseStore.accept(w?.config?.tracker)
        loaded = w != null
    }
}
