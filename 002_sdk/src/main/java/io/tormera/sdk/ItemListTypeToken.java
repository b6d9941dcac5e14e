/*
 * Gson TypeToken that captures the list element type InAppPurchaseOfferDetails so it survives
 * deserialization.
 */
package io.tormera.sdk;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ItemListTypeToken extends TypeToken<List<? extends InAppPurchaseOfferDetails>> {
}
