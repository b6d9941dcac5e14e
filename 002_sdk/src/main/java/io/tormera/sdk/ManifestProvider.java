/*
 * A ValueConsumer of ManifestDTO that adds no members of its own.
 */
package io.tormera.sdk;

public interface ManifestProvider extends ValueConsumer<ManifestDTO> {
}
