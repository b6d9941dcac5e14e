/*
 * Reports whether the cached config's platform equals "unity", ignoring case; a null store or
 * config gives false.
 */
package io.tormera.sdk

internal class PlatformIsUnityCheck(private val serviceLocator: SdkSingletons.Companion) : () -> Boolean {
    override fun invoke(): Boolean = serviceLocator.cacheStore?.config()?.platform.equals("unity", true)
}
