/*
 * Gson TypeToken for a List of InAppOfferDetails, the same type AdUnitListType captures.
 */
package io.tormera.sdk;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class EventListType extends TypeToken<List<? extends InAppOfferDetails>> {
}
