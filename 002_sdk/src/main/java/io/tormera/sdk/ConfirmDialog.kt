/*
 * Composable confirmation dialog: an outer padded box absorbs taps, and a centered rounded surface
 * card, 390 dp wide on tablets and 330 dp otherwise, stacks a bold title, a message, then a
 * primary and a secondary button. The dialog holds no visibility state, so showing and dismissing
 * it are left to the caller through the two callbacks.
 */
package io.tormera.sdk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    positiveButtonText: String,
    cancelButtonText: String,
    onPositiveClick: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no key, so isTablet runs on first composition only, and later recompositions
    // reuse that answer for every size choice below.
    val tablet = remember { context.isTablet() }

    // Swallows clicks around the dialog so they don't reach the content below
    Box(
        modifier = Modifier.clickableNoRipple(NoOpAction)
            .padding(20.dp)
    ) {
        Box(
            modifier = Modifier.align(Alignment.Center)
                .background(
                    color = MaterialTheme.colors.surface,
                    shape = RoundedCornerShape(10.dp)
                )
                .then(if (tablet) Modifier.width(390.dp) else Modifier.width(330.dp))
        ) {
            // The 15 dp spacing plus the text block's 10 dp bottom padding leaves 25 dp between
            // the message and the first button.
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                Column(
                    modifier = Modifier.padding(bottom = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Font sizes pass through getNonScaledSp, and letter spacing uses
                    // adaptiveTextSize.
                    Text(
                        text = title,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colors.onSurface,
                        fontSize = (if (tablet) 21.sp else 18.sp).getNonScaledSp(),
                        fontWeight = FontWeight.Bold,
                        letterSpacing = adaptiveTextSize(),
                        textAlign = TextAlign.Center
                    )

                    // Message text is smaller than the title, 18 sp against 21 sp on tablets and
                    // 14 sp against 18 sp on phones, and uses the secondaryVariant color.
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colors.secondaryVariant,
                        fontSize = (if (tablet) 18.sp else 14.sp).getNonScaledSp(),
                        letterSpacing = adaptiveTextSize(),
                        textAlign = TextAlign.Center
                    )
                }

                // Both buttons fill the card's inner width: 330 dp minus twice the 20 dp padding
                // gives 290 dp on phones, and 350 dp on tablets.
                TypedActionButton(
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                        .fillMaxWidth(),
                    text = positiveButtonText,
                    type = ButtonType.PRIMARY,
                    onClick = { onPositiveClick() },
                )
                // Cancel is reached only through this button; taps outside the card hit the outer
                // box's NoOpAction and do not call onCancel.
                TypedActionButton(
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                        .fillMaxWidth(),
                    text = cancelButtonText,
                    type = ButtonType.SECONDARY,
                    onClick = { onCancel() },
                )

            }
        }
    }
}
