package io.tormera.sdk

// Completion that ignores the result it receives.
internal object EmptyCompletion : (PermissionResult) -> Unit {

    /**
     * Shared singleton; every PermissionResult it gets is dropped.
     */
    override fun invoke(it: PermissionResult) {
    }
}
