/*
 * An empty final class that carries only a Compose StabilityInferred annotation.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class ComposeStabilityMarker {
}
