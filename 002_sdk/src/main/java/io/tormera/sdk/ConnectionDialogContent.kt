/*
 * Groups a title, a description, and confirm and cancel labels into one value.
 */
package io.tormera.sdk

internal data class ConnectionDialogContent(
    val title: String,
    val description: String,
    val confirmText: String,
    val cancelText: String
)
