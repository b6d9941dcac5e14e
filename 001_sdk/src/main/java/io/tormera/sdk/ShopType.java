/*
 * apiName is each constant's name passed through ErrorConverter.toLowerKey.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public enum ShopType {
    NATIVE,
    WEBSHOP;

    @NotNull
    public final String apiName = ErrorConverter.toLowerKey(name());
}
