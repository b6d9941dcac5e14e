/*
 * Keeps a concurrent map of callbacks keyed by random ids and calls each of them with every value
 * passed to notifyObservers. subscribe returns a Subscription whose unsubscribe removes only the
 * callback it registered.
 */
package io.tormera.sdk

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

open class Observable<T>(private val logger: Logger) {
    private val observers =
        ConcurrentHashMap<String, (T) -> Unit>()

    /**
     * Callbacks run on the caller's thread. A subscribe or unsubscribe made during this loop may
     * or may not be seen by it.
     */
    fun notifyObservers(value: T) {
        observers.values.forEach {
            it(value)
        }
    }

    fun subscribe(
        observer: (T) -> Unit
    ): Subscription {
        // A fresh random key means that subscribing the same lambda twice gives two independent
        // entries.
        val identifier = UUID.randomUUID().toString()
        logger.debug(
            logable = this,
            key = "register - identifier = $identifier"
        )
        observers[identifier] = observer
        return Subscription {
            logger.debug(
                logable = this,
                key = "unregister - identifier = $identifier"
            )
            observers.remove(identifier)
        }
    }

    class Subscription(val unsubscribe: () -> Unit)
}

/**
 * The handle that [Observable.subscribe] gives, under the name its callers use.
 */
typealias Subscription = Observable.Subscription
