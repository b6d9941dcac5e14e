/*
 * Consumer2 of ManifestDTO that declares no members of its own.
 */
package io.tormera.sdk;

public interface SegmentStateProvider extends Consumer2<ManifestDTO> {
}
