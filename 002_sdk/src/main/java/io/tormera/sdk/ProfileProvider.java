/*
 * Supplies a nullable UserContext through the inherited get and adds no members.
 */
package io.tormera.sdk;

public interface ProfileProvider extends ValueProvider<UserContext> {
    // just inherits
}
