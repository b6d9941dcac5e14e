/*
 * Final class with no fields or methods, so instances hold no state.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class StableEmptyMarker {
}
