/*
 * Names the kinds of data error, each with a readable label.
 */
package io.tormera.sdk

enum class DataErrorType {
    INPUT_DATA_NULL_OR_ZERO_LENGTH,
    DATA_SERIALIZATION_FAILED;

    /**
     * INPUT_DATA_NULL_OR_ZERO_LENGTH becomes "Input data null or zero length".
     */
    internal fun toDisplayName() = name.replace("_", " ").run {
        get(0) + substring(1).lowercase()
    }
}
