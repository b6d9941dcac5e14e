/*
 * An empty interface that adds no members to AdProvider.
 */
package io.tormera.sdk;

public interface ConfigHolder extends AdProvider {
}
