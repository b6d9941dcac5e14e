/*
 * Empty final class carrying only a Compose stability annotation.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(
        parameters = 0
)
public final class StabilityHolder extends Object {
}
