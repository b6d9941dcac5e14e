/*
 * Abstract base combining an observer registry with a suspending load of all items.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public abstract class AdvertisingDatabase<T> extends ObserverRegistry<T> implements ListLoader<T> {
}
