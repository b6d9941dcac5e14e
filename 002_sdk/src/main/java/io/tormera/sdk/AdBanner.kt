/*
 * Renders an ad banner row with an image, an optional title and subtitle column, a call-to-action
 * slot supplied by the caller, and an optional close button. Widths, font sizes and icon size are
 * picked by whether the device is a tablet and whether it is in landscape. Swipes on the row or
 * the image are forwarded to onSwipe. The inverted flag switches the text between two pairs of
 * theme colors.
 */
package io.tormera.sdk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AdBanner(
    modifier: Modifier = Modifier,
    image: ImageBitmap?,
    title: String?,
    subtitle: String?,
    onClose: (() -> Unit)? = null,
    onSwipe: (() -> Unit)? = null,
    inverted: Boolean = false,
    weighted: Boolean = false,
    ctaButton: @Composable () -> Unit
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val orientation = configuration.orientation
    // Tablet detection runs once when this enters composition and is reused on recomposition.
    val isTablet = remember { isTablet(context) }
    val isLandscape = remember { isLandscape(orientation) }

    // Only SWIPE actions reach onSwipe, and any other action value is ignored.
    Row(
        modifier = modifier.trackPointerOffset { action, _, _ ->
            if (action == GestureType.SWIPE) onSwipe?.invoke()
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The image has its own tracker, so swipes detected on it also call onSwipe.
        DynamicImage(image, modifier = Modifier.trackPointerOffset { action, _, _ ->
            if (action == GestureType.SWIPE) onSwipe?.invoke()
        })

        // The text column is left out unless both title and subtitle are non-null, so a title
        // alone shows no text.
        if (title != null && subtitle != null) {
            Column(
                modifier = if (weighted) Modifier.weight(1f) else with(Modifier) {
                    widthIn(
                        min = if (isTablet) 120.dp else 90.dp,
                        max = if (isTablet) 250.dp else if (isLandscape) 180.dp else 140.dp
                    )
                },
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // For a portrait phone, the title size is bounded to 12–14 sp, with at most two
                // lines and an ellipsis.
                AutoSizeText(
                    text = title,
                    fontSizeRange = FontSizeRange(
                        min = if (isTablet) 20.sp.getNonScaledSp() else 12.sp.getNonScaledSp(),
                        max = if (isTablet) 26.sp.getNonScaledSp() else if (isLandscape) 16.sp.getNonScaledSp() else 14.sp.getNonScaledSp(),
                    ),
                    color = if (inverted) MaterialTheme.colors.onPrimary else MaterialTheme.colors.onSecondary,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp.getNonScaledSp(),
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = if (isTablet) 28.sp.getNonScaledSp() else 16.sp.getNonScaledSp(),
                    maxLines = 2,
                )
                AutoSizeText(
                    text = subtitle,
                    fontSizeRange = FontSizeRange(
                        min = if (isTablet) 12.sp.getNonScaledSp() else 9.sp.getNonScaledSp(),
                        max = if (isTablet) 22.sp.getNonScaledSp() else if (isLandscape) 14.sp.getNonScaledSp() else 12.sp.getNonScaledSp(),
                    ),
                    color = if (inverted) MaterialTheme.colors.secondary else MaterialTheme.colors.secondaryVariant,
                    letterSpacing = 0.sp.getNonScaledSp(),
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = if (isTablet) 22.sp.getNonScaledSp() else 14.sp.getNonScaledSp(),
                    maxLines = 2,
                )
            }
        }
        // The call-to-action slot is always drawn, between the text and the close button.
        ctaButton()

        // With no onClose handler there is no close button. Otherwise its icon is 25 dp on tablets
        // and 20 dp elsewhere.
        if (onClose != null) {
            ProgressIconButton(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(if (isTablet) 25.dp else 20.dp),
                onClick = onClose,
                resourceId = io.tormera.sdk.R.drawable.baseline_close_white
            )
        }
    }
}
