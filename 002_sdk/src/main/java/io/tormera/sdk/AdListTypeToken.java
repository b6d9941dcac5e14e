/*
 * Gson type token for a list of InAppPurchaseOfferDetails, like AdItemListTypeToken.
 */
package io.tormera.sdk;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class AdListTypeToken extends TypeToken<List<? extends InAppPurchaseOfferDetails>> {
}
