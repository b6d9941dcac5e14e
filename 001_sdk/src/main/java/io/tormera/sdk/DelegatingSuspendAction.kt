package io.tormera.sdk

/**
 * Passes info unchanged to process on the receiving coordinator.
 */
internal suspend fun SuspendCoordinator.runDelegatingSuspendAction(info: NetworkTypeInfo) {
    process(info)
}
