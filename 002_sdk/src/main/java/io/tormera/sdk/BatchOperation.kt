package io.tormera.sdk

import android.database.sqlite.SQLiteFullException

abstract class BatchOperation<T>: BaseDao<T>() {

    abstract suspend fun processItems(items: Array<T>): Int

    suspend fun runBatch(items: Array<T>) {
        val count = try {
            // A copy keeps processItems from altering the array later passed to notifyObservers.
            processItems(items.copyOf())
        } catch (e: SQLiteFullException) {
            // A full database drops the batch without notifying.
            return
        }

        if (count > 0) {
            notifyObservers(items)
        }
    }

}
