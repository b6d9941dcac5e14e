package io.tormera.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface TaskFactory {

    /**
     * Must return a non-null TaskHandle for the scheduled task.
     */
    @NotNull
    TaskHandle schedule(@NotNull Function0<Unit> task);

}
