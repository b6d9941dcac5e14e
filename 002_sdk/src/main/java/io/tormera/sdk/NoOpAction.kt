/*
 * Shared do-nothing () -> Unit, used to absorb clicks without effect.
 */
package io.tormera.sdk

internal object NoOpAction : (() -> Unit) {
    override fun invoke() {
    }
}
