package io.tormera.sdk

class SessionDataStore(storage: ExpiringStore) : BaseStore<ManifestDTO>(
    TaggedLogger(ClassNameUtils.getSimpleClassName(SessionDataStore::class.java))), DataListener {

    val advertiserStore = CurrentValueHolder.getInstance()
    val purchaseStore = ClockSource()
    val stringStore = StringStore()
    var loaded = false

    /**
     * The last stored manifest is restored at construction, so the sub-stores hold values before
     * any event arrives.
     */
    init {
        val manifest = storage.getLatest()?.manifest
        setData(manifest)
    }

    override fun setData(manifest: ManifestDTO?) {
        applyData(manifest)
        super.setData(manifest)
    }

    override fun onEvent(data: ManifestDTO) {
        applyData(data)
        super.setData(data)
    }

    /**
     * A null manifest sets all three sub-stores to null and leaves loaded false.
     */
    private fun applyData(w: ManifestDTO?) {
        stringStore.value.set(w?.token)
        advertiserStore.value.set(w?.meta)
        purchaseStore.value.set(w?.config?.tracker)
        loaded = w != null
    }
}
