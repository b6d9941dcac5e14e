package io.tormera.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface TaskFactory {

    /**
     * Must return a non-null BlockHolder for the scheduled task.
     */
    @NotNull
    BlockHolder schedule(@NotNull Function0<Unit> task);

}
