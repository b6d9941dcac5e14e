package io.tormera.sdk

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * The product an ad advertises, as the end screen draws it. (A Kotlin interface: Java cannot
 * declare a composable member that Kotlin overrides.)
 */
internal interface ViewRenderer : AdProvider {
    @Composable
    fun render(isMonetizationButtonLoading: State<Boolean>, onClick: (GestureType) -> Unit)

    /** The texts of the dialog shown when the product's action needs a connection. */
    fun createView(context: Context): ConnectionDialogContent
}
