/*
 * End-screen ad component that also acts as a Product. It renders a monetization button and, when
 * there is text for it, a description box below the button. The title falls back to productName,
 * and the description falls back to the price label, which needs a Context, so description is a
 * function of Context. The no-internet dialog texts come from string resources.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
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

class EndScreenView(ad: AdData) :
    AdComponent(ad),
    Product {

    override val title: String get() = product.title ?: productName
    val description: (Context) -> String? = { context -> product.description ?: priceLabelProvider(context) }

    override fun noInternetDialog(context: Context): DialogTexts =
        DialogTexts(
            context.getString(R.string.purchase_no_internet_connection_dialog_title),
            context.getString(R.string.purchase_no_internet_connection_dialog_message),
            context.getString(R.string.purchase_no_internet_connection_dialog_positive_button),
            context.getString(R.string.purchase_no_internet_connection_dialog_cancel_button),
        )

    @Composable
    override fun renderOverlay(
        isMonetizationButtonLoading: State<Boolean>,
        onClick: (action: ActionEvent) -> Unit,
    ) {
        val context = LocalContext.current
        val isCompact = isCompactScreen(context)
        // remember without keys works out the button text and subtext once, while the composable
        // stays in the composition, and not again on recomposition.
        val text = remember { longTextProvider(context) }
        val subtext = remember { description(context) }

        MonetizationButton(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("endScreenBuyButton_AdActivity"),
            onClick = onClick,
            isLoading = isMonetizationButtonLoading.value,
            text = text,
            placementType = AdPlacementType.MONETIZATION,
        )

        // When there is neither a description nor a price label, the box is left out and only the
        // button shows.
        if (subtext != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colors.secondary,
                        shape = RoundedCornerShape(7.dp),
                    )
                    .padding(20.dp)
                    .testTag("endScreenBuyDescription_AdActivity"),
            ) {
                Text(
                    text = subtext,
                    style = ATextStyleSpec(
                        fontSize = adaptiveDimension(if (isCompact) 17.sp else 10.sp),
                        lineHeight = adaptiveDimension(if (isCompact) 20.sp else 16.sp),
                    ),
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = appFontFamily(),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colors.onSecondary,
                )
            }
        }
    }
}
