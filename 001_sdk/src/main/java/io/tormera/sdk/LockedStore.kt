package io.tormera.sdk

class LockedStore(
    private val storage: KeyValueStorage
) {
    private val lock = Any()

    /**
     * Fetched once; writes change this same object and persist it back under the lock.
     */
    private val store = storage.getState()

    fun read(): TimeSync? {
        return synchronized(lock) {
            store.get()
        }
    }

    fun write(state: TimeSync?) {
        synchronized(lock) {
            store.set(state)
            storage.setState(store)
        }
    }
}
