/*
 * Wraps a no-argument callback in a named class whose invoke just calls it.
 */
package io.tormera.sdk

class UnitCallbackLambda(val function: () -> Unit) : () -> Unit {
    override fun invoke() {
        function()
    }
}
