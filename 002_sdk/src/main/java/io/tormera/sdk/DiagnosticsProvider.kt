/*
 * Builds a string map of SDK diagnostics from TormeraAds settings. It holds a fixed version
 * string, the environment type (empty when null), the mediation flag, and the project's
 * tormeraEnabled result as unset, enabled or disabled.
 */
package io.tormera.sdk

object DiagnosticsProvider {
    fun getDiagnostics(): Map<String, String> {
        val environmentType = TormeraAds.settings.environment.type ?: ""
        val isEnabledInProjectState = when (TormeraAds.settings.project.tormeraEnabled?.invoke()) {
            null -> "unset"
            true -> "enabled"
            false -> "disabled"
        }

        return mapOf(
            "sdk_version" to "6.2.1",
            "environment_type" to environmentType,
            "tormera_enabled_value" to isEnabledInProjectState,
            "mediation_enabled" to TormeraAds.settings.environment.mediationEnabled.toString()
        )
    }
}
