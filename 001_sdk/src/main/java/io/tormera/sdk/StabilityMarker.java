/*
 * Empty final class marked with a zero-parameter Compose stability annotation.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(
   parameters = 0
)
public final class StabilityMarker extends Object {
}
