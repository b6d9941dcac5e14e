package io.tormera.sdk;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Extends the raw ValueConsumer; the item list is added through addItems.
 */
public interface BatchSink extends ValueConsumer {
    void addItems(@NotNull List<Advertising> items);

    void flush();
}
