/*
 * Joins ObserverRegistry of T with AsyncListProvider of T and declares nothing itself.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public abstract class BaseDao<T> extends ObserverRegistry<T> implements AsyncListProvider<T> {
}
