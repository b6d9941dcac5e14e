package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Consumer2 specialized to ManifestDTO, redeclaring accept with a non-null parameter.
 */
public interface DataListener extends Consumer2<ManifestDTO> {
    void accept(@NotNull ManifestDTO manifestDTO);
}
