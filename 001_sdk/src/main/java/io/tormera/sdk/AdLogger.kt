/*
 * Wraps Log2 with a fixed tag, also exposed to Java as a field.
 */
package io.tormera.sdk

internal class AdLogger(@JvmField val logTag: String) : Log2(logTag)
