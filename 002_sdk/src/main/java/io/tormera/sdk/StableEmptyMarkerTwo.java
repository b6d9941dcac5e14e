/*
 * Final class with no members; its instances hold no state.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class StableEmptyMarkerTwo {
}
