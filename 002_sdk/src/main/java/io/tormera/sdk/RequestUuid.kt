/*
 * Each instance gets a UUID string, generated when the instance is created.
 */
package io.tormera.sdk

class RequestUuid {
    val uuid = UuidGenerator.INSTANCE.generateUuid().toString()
}
