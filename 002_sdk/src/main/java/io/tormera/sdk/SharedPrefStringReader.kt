@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.tormera.sdk

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Reads a string value from the given shared preferences file, or null when absent
internal class SharedPrefStringReader(
    private val store: AppsFlyerIdManager,
    private val prefsName: String,
    private val key: String,
    continuation: Continuation<Any?>?
) : SuspendLambda(1, continuation), (Continuation<String?>) -> Any? {

    /**
     * Runs the read directly and returns the string, or null when the key is missing.
     */
    override fun invokeSuspend(result: Result<Any?>): String? {
        COROUTINE_SUSPENDED
        // Rethrows a failure that was passed in with the result.
        result.getOrThrow()
        // Mode 0 is Context.MODE_PRIVATE.
        return store.context.getSharedPreferences(prefsName, 0)
            .getString(key, null)
    }

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        SharedPrefStringReader(store, prefsName, key, completion as Continuation<Any?>)

    /**
     * The read runs at once on the caller's thread and never suspends.
     */
    override fun invoke(continuation: Continuation<String?>): Any? =
        SharedPrefStringReader(store, prefsName, key, continuation as Continuation<Any?>)
            .invokeSuspend(Result.success(Unit))

}
