/*
 * Holds one String that get reads and accept replaces. The AtomicReference makes each write
 * visible to readers on other threads, and the value stays null until the first accept.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class StringHolder implements ValueProvider<String>, ValueConsumer<String> {
    @NotNull
    public AtomicReference<String> value = new AtomicReference<String>();

    @Override
    public String get() {
        return value.get();
    }

    @Override
    public void accept(final String newValue) {
        value.set(newValue);
    }
}
