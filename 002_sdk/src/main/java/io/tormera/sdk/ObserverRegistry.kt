package io.tormera.sdk

import android.database.sqlite.SQLiteFullException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal abstract class ObserverRegistry<T : Any> {
    data class Observer<T : Any>(
        val type: Class<T>,
        val handler: () -> Unit,
    )

    private val observers = ConcurrentHashMap<String, Observer<T>>()

    abstract suspend fun insert(vararg objects: T)

    abstract suspend fun flush()

    abstract suspend fun sendChunk(data: List<String>)

    // Observers are notified even when storing fails because the database is full
    suspend fun publishAsync(objects: Array<T>) =
        try {
            /**
             * A copy is passed to insert, so observers are notified from the caller's array
             * whatever insert does to its own.
             */
            insert(*objects.copyOf())
        } catch (exception: SQLiteFullException) {
            notifyObservers(objects)
            null
        }?.run {
            notifyObservers(objects)
        } ?: Unit

    fun notifyObservers(objects: Array<T>) {
        if (objects.isEmpty()) return

        observers.values.forEach { observer ->
            if (objects.any { it::class.simpleName == observer.type.simpleName }) {
                observer.handler()
            }
        }
    }

    fun observe(
        type: Class<T>,
        changed: () -> Unit,
    ): BlockHolder {
        // A random key per registration means registering the same handler twice gives two
        // independent entries.
        val observerId = UUID.randomUUID().toString()
        observers[observerId] = Observer(type, changed)
        return BlockHolder { observers.remove(observerId) }
    }

    suspend fun sendInChunks(data: List<String>) {
        // Chunks are sent one after another; for example, 1,200 items go as 500, 500 and 200. An
        // empty list sends nothing.
        data.chunked(500).forEach { chunk ->
            sendChunk(chunk)
        }
    }
}
