/*
 * Marker interface: a ValueProvider of AdConfig that adds no methods.
 */
package io.tormera.sdk;

public interface ImpressionListener extends ValueProvider<AdConfig> {
}
