/*
 * Two render kinds, each carrying its lowercase apiValue string.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public enum RenderType {
    NATIVE("native"),
    HTML("html");

    @NotNull
    public final String apiValue;

    RenderType(String apiValue) { this.apiValue = apiValue; }
}
