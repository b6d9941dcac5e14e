/*
 * Empty class carrying only a Compose stability annotation with zero parameters.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(
        parameters = 0
)
public final class ComposeStabilityMarkerHolder {
}
