/*
 * Lists SDK error reasons, each shown as sentence-case text, for example "Data serialization
 * failed".
 */
package io.tormera.sdk

internal enum class ErrorReason {
    INPUT_DATA_NULL_OR_ZERO_LENGTH, DATA_SERIALIZATION_FAILED;
    fun toDisplayText() = name.replace("_", " ").let { it[0] + it.substring(1).lowercase() }
}
