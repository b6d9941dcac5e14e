/*
 * Consumer of ManifestDTO values that narrows accept to a non-null manifest.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface ManifestCacheUpdater extends ValueConsumer<ManifestDTO> {
   void accept(@NotNull ManifestDTO manifest);
}
