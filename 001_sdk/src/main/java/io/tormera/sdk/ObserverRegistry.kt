/*
 * Keeps named observers, each bound to a class, and runs a handler when saved objects include an
 * instance of that class. Subclasses supply insert, processChunk and clear, and saveAndNotify
 * inserts the objects and then notifies.
 */
package io.tormera.sdk

import android.database.sqlite.SQLiteFullException
import java.util.concurrent.ConcurrentHashMap

internal abstract class ObserverRegistry<T : Any> {
  val observers = ConcurrentHashMap<String, Observer<T>>()

  data class Observer<T : Any>(
    val type: Class<T>,
    val handler: () -> Unit,
  )

  abstract suspend fun insert(vararg objects: T)

  suspend fun processInChunks(allIds: List<String>) {
    // IDs go out in order, 500 at a time; 1200 IDs become chunks of 500, 500 and 200.
    val chunks = allIds.chunked(500)

    for (chunk in chunks) {
      processChunk(chunk)
    }
  }

  abstract suspend fun processChunk(chunk: List<String>)

  abstract suspend fun clear()

  suspend fun saveAndNotify(objects: Array<out T>) {
    try {
      insert(*objects)
    } catch (e: SQLiteFullException) {
      // Database is full; observers are still notified.
    }

    notifyObservers(objects)
  }

  fun notifyObservers(objects: Array<out T>) {
    if (objects.isEmpty())
      return

    for ((type, handler) in observers.values) {
      // Matching uses the simple class name, so same-named classes from different packages also
      // match.
      val shouldNotify = objects.any { it::class.simpleName == type.simpleName }
      if (shouldNotify) {
        handler()
      }
    }
  }
}
