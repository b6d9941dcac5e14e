/*
 * Builds the end-screen purchase control: a full-width install-style button labelled with the
 * price and, only when a description exists, a rounded box of auto-sized text below it. render
 * reads the composition's Context and computes the two texts once, while the button's loading flag
 * comes from the caller's State. createView, separately, fills a connection-dialog content object
 * from four string resources.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EndScreenBuyButton(ad: Advertising) : LoadedInAppPurchase(ad), ViewRenderer {

    /**
     * Uses only the given Context's resources, not the ad, so every instance gives the same dialog
     * texts.
     */
    override fun createView(context: Context): ConnectionDialogContent =
        ConnectionDialogContent(
            title = context.getString(R.string.purchase_no_internet_connection_dialog_title),
            description = context.getString(R.string.purchase_no_internet_connection_dialog_message),
            confirmText = context.getString(R.string.purchase_no_internet_connection_dialog_positive_button),
            cancelText = context.getString(R.string.purchase_no_internet_connection_dialog_cancel_button)
        )

    @Composable
    override fun render(
        isMonetizationButtonLoading: State<Boolean>,
        onClick: (action: MonetizationAction) -> Unit
    ) {
        val ctx = LocalContext.current
        // Read on each recomposition; it only picks the font range for the description below.
        val isTabletLayout = isTablet(ctx)

        // remember keeps the first result for as long as this call stays in the composition, so
        // later changes in the providers' output are not shown until it re-enters.
        val price = remember { longTextProvider(ctx) }
        val description = remember { descriptionProvider(ctx) }

        TypedActionButton(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("endScreenBuyButton_AdActivity"),
            onClick = onClick,
            isLoading = isMonetizationButtonLoading.value,
            text = price,
            type = ButtonType.INSTALL
        )

        // The description box is only shown when a subtitle is available
        if (description != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = MaterialTheme.colors.secondary,
                        shape = RoundedCornerShape(7.dp)
                    )
                    .padding(20.dp)
                    .testTag("endScreenBuyDescription_AdActivity"),
            ) {
                AutoSizeText(
                    text = description,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colors.onSecondary,
                    fontSizeRange = FontSizeRange(
                        min = when {
                            // Tablets get a 17–20 sp range and other layouts 10–16 sp, each passed
                            // through getNonScaledSp before use.
                            isTabletLayout -> 17.sp
                            else -> 10.sp
                        }.getNonScaledSp(),
                        max = when {
                            isTabletLayout -> 20.sp
                        else -> 16.sp
                        }.getNonScaledSp()
                    ),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    letterSpacing = adaptiveTextSize()
                )
            }
        }
    }

}
