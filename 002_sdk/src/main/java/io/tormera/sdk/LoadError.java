/*
 * Two kinds of load failure: not found and internal error.
 */
package io.tormera.sdk;

public enum LoadError {
    NOT_FOUND,
    INTERNAL_ERROR;
}
