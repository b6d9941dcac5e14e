/*
 * Declares a final class with no fields, constructors or methods.
 */
package io.tormera.sdk;

public final class EmptyHolder {
}
