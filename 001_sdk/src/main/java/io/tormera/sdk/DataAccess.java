/*
 * Specialises Provider to AdConfig and adds no members of its own.
 */
package io.tormera.sdk;

public interface DataAccess extends Provider<AdConfig> {
}
