/*
 * Declares an exception that carries only a message, passed to Exception.
 */
package io.tormera.sdk

class SdkException2(message: String) : Exception(message)
