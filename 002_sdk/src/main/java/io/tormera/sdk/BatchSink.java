package io.tormera.sdk;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Extends the raw ValueConsumer, whose accept adds the item list; removeItems takes items out.
 */
public interface BatchSink extends ValueConsumer {
    void removeItems(@NotNull List<Advertising> items);

    void flush();
}
