/*
 * Schedules a Kotlin no-argument function and returns a non-null BlockHolder for it.
 */
package io.tormera.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface ActionScheduler {
    @NotNull
    BlockHolder schedule(@NotNull Function0<Unit> function0);
}
