/*
 * Supplies the end-screen install button for an ad. The button is drawn with Compose, is sized for
 * tablet or phone, and shows a loading state. createView separately builds dialog content from
 * four string resources: the no-connection title, message, positive button and cancel button.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class EndScreenInstallButtonAd(ad: Advertising) : TargetAppInfo(ad), ViewRenderer {
    override fun createView(context: Context): ConnectionDialogContent {
        return ConnectionDialogContent(
            context.getString(R.string.user_acquisition_no_internet_connection_dialog_title),
            context.getString(R.string.user_acquisition_no_internet_connection_dialog_message),
            context.getString(R.string.user_acquisition_no_internet_connection_dialog_positive_button),
            context.getString(R.string.user_acquisition_no_internet_connection_dialog_cancel_button)
        )
    }

    @Composable
    override fun render(
        isMonetizationButtonLoading: State<Boolean>,
        onClick: (MonetizationAction) -> Unit
    ) {
        val context = LocalContext.current
        val isTablet = isTablet(context)

        // remember computes the label once while this call stays composed, so a later change of
        // context does not refresh it.
        val title = remember { label(context) }


        // The button is 70 dp high on tablets and 55 dp otherwise, and the test tag lets UI tests
        // find it. Reading the loading value here makes a change to that State recompose this
        // function.
        SizedActionButton(
            modifier = Modifier
                .height(if (isTablet) 70.dp else 55.dp)
                .testTag("endScreenInstallButton_AdActivity"),
            onClick = onClick,
            isLoading = isMonetizationButtonLoading.value,
            text = title
        )
    }

}
