/*
 * Gson type token capturing the generic list type of InAppPurchaseOfferDetails.
 */
package io.tormera.sdk;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class AdItemListTypeToken extends TypeToken<List<? extends InAppPurchaseOfferDetails>> {
}
