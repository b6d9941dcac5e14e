package io.tormera.sdk

// This class holds the state storage and the cached UsageStat object.
internal class StorageHolder {
    val lock = Any()
    val storage: StateStore
    val cache: UsageStat

    // Constructor for the StorageHolder class.
    // Retrieves the current state from storage, or starts from an empty UsageStat.
    constructor(storage: StateStore) {
        this.storage = storage

        // A null stored state yields a fresh UsageStat, so cache is never null.
        this.cache = storage.state ?: UsageStat()
    }

}
