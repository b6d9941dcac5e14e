/*
 * Suspending entry point that delegates the preload work to the given coordinator.
 */
package io.tormera.sdk

internal suspend fun preloadCoroutine(owner: PreloadCoordinator) {
    owner.runPreload()
}
