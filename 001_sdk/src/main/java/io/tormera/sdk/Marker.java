/*
 * Empty interface that declares no members.
 */
package io.tormera.sdk;

public interface Marker {
}
