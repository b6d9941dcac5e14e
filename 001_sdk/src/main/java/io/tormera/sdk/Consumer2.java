/*
 * Generic single-argument callback whose accept returns nothing.
 */
package io.tormera.sdk;

public interface Consumer2<T> {
    void accept(T t);
}
