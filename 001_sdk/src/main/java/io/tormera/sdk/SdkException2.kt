/*
 * Exception type that carries only a message and no cause.
 */
package io.tormera.sdk

class SdkException2 (message: String): Exception(message)
