/*
 * Generates a UUID string once, when each holder is constructed.
 */
package io.tormera.sdk

class RequestIdHolder {
    val uuid = UuidGenerator.INSTANCE.generateUuid().toString()
}
