/*
 * Final class with no fields or methods, so its instances carry no state.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class EmptyMarker {
}
