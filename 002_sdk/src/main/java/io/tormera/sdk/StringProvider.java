/*
 * A ValueProvider of String that declares no members of its own.
 */
package io.tormera.sdk;

public interface StringProvider extends ValueProvider<String> {
    // marker interface
}
