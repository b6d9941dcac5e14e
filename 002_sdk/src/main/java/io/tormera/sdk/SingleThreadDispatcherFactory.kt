/*
 * Builds a coroutine dispatcher backed by one named thread, so tasks on it run one at a time until
 * the dispatcher is closed.
 */
package io.tormera.sdk

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

internal object SingleThreadDispatcherFactory {

    fun createSingleThreadDispatcher(threadName: String): ExecutorCoroutineDispatcher {
        return Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, threadName)
        }.asCoroutineDispatcher()
    }
}
