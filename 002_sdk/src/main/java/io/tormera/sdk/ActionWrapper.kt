/*
 * Adapts a callback into a function object; invoking it runs the callback.
 */
package io.tormera.sdk

internal class ActionWrapper(val callback: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        callback.invoke()
    }
}
