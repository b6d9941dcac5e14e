/*
 * Spreads the current session manifest into shared holders and republishes it to observers. The
 * constructor seeds it from the stored session, which may be null, and later manifests arrive
 * through onEvent.
 */
package io.tormera.sdk

class AdDataStore(sessionStore: SessionStore) :
    Observable<ManifestDto?>(TaggedLogger(ClassNameUtils.getSimpleClassName(AdDataStore::class.java))), SessionEventListener {

    private val configHolder: ConfigHolder2 = ConfigHolder2.get2()
    private val stateHolder: StateHolder = StateHolder()
    private val stringHolder: StringHolder = StringHolder()
    var hasData: Boolean = false

    init {
        val data = sessionStore.getSession()?.manifest
        update(data)
    }

    /**
     * The holders are written before observers are notified, so listeners already read the updated
     * values.
     */
    private fun update(data: ManifestDto?) {
        applyData(data)
        super.notifyObservers(data)
    }


    override fun onEvent(data: ManifestDto) {
        applyData(data)
        update(data)
    }

    /**
     * A null manifest sets every holder to null and clears hasData.
     */
    private fun applyData(manifest: ManifestDto?) {
        stringHolder.value.set(manifest?.token)
        configHolder.state.set(manifest?.meta)
        stateHolder.state.set(manifest?.config?.tracker)
        hasData = manifest != null
    }
}
