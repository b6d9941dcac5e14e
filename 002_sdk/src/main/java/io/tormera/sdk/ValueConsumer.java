/*
 * A generic one-method sink: accept takes a value of type T.
 */
package io.tormera.sdk;

public interface ValueConsumer<T> {
    void accept(T t);
}
