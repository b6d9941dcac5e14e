/*
 * Empty class that carries only Compose's inferred-stability annotation, with zero parameters.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class ComposeStabilityWrapper {
}
