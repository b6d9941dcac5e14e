package io.tormera.sdk

internal class PlatformIsUnityCheck(serviceLocator: ServiceRegistry.ServiceLocator) : () -> Boolean {
    /**
     * Case-insensitive, so "Unity" and "UNITY" also match.
     */
    override fun invoke(): Boolean = ServiceRegistry.stateStore.instanceInfo.platform.equals("unity", true)
}
