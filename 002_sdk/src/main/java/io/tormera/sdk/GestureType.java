/*
 * Three gesture kinds, each with an apiName computed once from its constant name by
 * toLowerCaseRoot.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public enum GestureType {
    TAP,
    LONG_PRESS,
    SWIPE;
    
    @NotNull
    public final String apiName = ThrowableExtensionsKt.toLowerCaseRoot(name());
}
