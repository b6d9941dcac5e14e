/*
 * Shows an end screen as a dimmed overlay over the whole screen, at 75% of the theme background's
 * opacity, and fades in a confetti animation, the product card and an optional close button.
 * EndScreen owns the overlay and the timing and hands layout to ProductContent and
 * CloseButtonOverlay. Both helpers choose sizes from two flags, tablet and landscape, which each
 * composable reads once when it is first composed. The loading and close-enabled states come from
 * the caller as State objects and are read inside, so a change in either recomposes only the parts
 * that read it.
 */
package io.tormera.sdk

import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The end screen's card: the product and its icon. */
internal typealias EndScreenContent = ProductMeta
internal typealias AdCardModel = ProductMeta

/**
 * Builds the end screen from the product's icon and renderer; onMonetizationClick gets whichever
 * MonetizationAction the product's own control emits, and onClose is wired to the close button
 * only while isCloseButtonEnabled is true.
 */
@Composable
internal fun EndScreen(
    fullscreenUIManager: FullscreenUiManager,
    content: ProductMeta,
    isCloseButtonEnabled: State<Boolean>,
    isMonetizationButtonLoading: State<Boolean>,
    onClose: () -> Unit,
    onMonetizationClick: (MonetizationAction) -> Unit,
) {
    val context = LocalContext.current
    val orientation = LocalConfiguration.current.orientation
    val isTablet = remember { isTablet(context) }
    val isLandscape = remember { isLandscape(orientation) }
    val isVisible = remember { mutableStateOf(false) }

    // Starts hidden and turns visible 100 ms after first composition, so the 600 ms fade sees a
    // change from false to true instead of starting visible.
    LaunchedEffect(Unit) {
        delay(100)
        isVisible.value = true
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background.copy(alpha = 0.75f))
    ) {
        fadeVisibility(visible = isVisible.value, durationMillis = 600) {
            Box {
                // The confetti moves 100 dp down in landscape, stays in place on a tablet in
                // portrait, and moves 50 dp up on a phone in portrait.
                LottieHapticAnimation.AnimatedFeedback(
                    rawRes = if (isLandscape) R.raw.confetti_landscape else R.raw.confetti,
                    modifier = Modifier.offset(y = if (isLandscape) 100.dp else if (isTablet) 0.dp else (-50).dp),
                    shouldShow = remember { mutableStateOf<Any>(true) }
                )
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(vertical = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ProductContent(
                        image = content.iconBitmap,
                        product = content.product,
                        isMonetizationButtonLoading = isMonetizationButtonLoading,
                        onClick = onMonetizationClick
                    )
                }
                // The value is read here, so the button appears or disappears as soon as the
                // caller's state changes, with no new end screen needed.
                if (isCloseButtonEnabled.value) {
                    CloseButtonOverlay(
                        fullscreenUIManager = fullscreenUIManager,
                        onClick = onClose,
                    )
                }
            }
        }
    }
}


/**
 * Lays out the icon, the product name and the product's own rendered content as one centred column
 * that takes all remaining height in the parent column.
 */
@Composable
internal fun ColumnScope.ProductContent(
    image: ImageBitmap?,
    product: ViewRenderer,
    isMonetizationButtonLoading: State<Boolean>,
    onClick: (action: MonetizationAction) -> Unit
) {
    val context = LocalContext.current
    val orientation = LocalConfiguration.current.orientation
    val isLandscape = remember { isLandscape(orientation) }
    val isTablet = remember { isTablet(context) }
    Column(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .then(
                when {
                    // Branch order matters: a phone in landscape gets 340 dp, any tablet gets 390
                    // dp, and a phone in portrait fills the width minus 40 dp padding.
                    !isTablet && isLandscape -> Modifier.width(340.dp)
                    isTablet -> Modifier.width(390.dp)
                    else -> Modifier
                        .fillMaxWidth()
                        .padding(40.dp)
                }
            )
            .weight(1f),
        verticalArrangement = Arrangement.spacedBy(
            space = when {
                // Gaps between items: 60 dp on a tablet in portrait, 30 dp on a tablet in
                // landscape, 16 dp on a phone in landscape, and 40 dp on a phone in portrait.
                isTablet && !isLandscape -> 60.dp
                isTablet -> 30.dp // tablet landscape
                isLandscape -> 16.dp
                else -> 40.dp
            },
            alignment = Alignment.CenterVertically
        ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With no bitmap the icon is skipped and the spacing closes up; for example, a phone in
        // portrait shows 180 dp with 30 dp corners.
        image?.let { img ->
            Image(
                bitmap = img,
                contentDescription = "End Screen App Icon",
                modifier = Modifier.size(if (isTablet) 220.dp else if (isLandscape) 110.dp else 180.dp)
                    .clip(RoundedCornerShape(if (isTablet) 50.dp else if (isLandscape) 20.dp else 30.dp)),
            )
        }
        // Phone landscape sizes between 18 and 25 sp, taken as non-scaled sizes; text beyond two
        // lines is cut.
        AutoSizeText(
            text = product.name,
            fontSizeRange = FontSizeRange(
                min = (if (isTablet) 30.sp else 18.sp).getNonScaledSp(),
                max = (if (isTablet) 45.sp else if (isLandscape) 25.sp else 26.sp).getNonScaledSp(),
            ),
            color = MaterialTheme.colors.onSecondary,
            fontWeight = FontWeight.Bold,
            letterSpacing = adaptiveTextSize(),
            textAlign = TextAlign.Center,
            lineHeight = (if (isTablet) 50.sp else 32.sp).getNonScaledSp(),
            maxLines = 2,
        )
        // The product draws its own monetization control last and receives the loading state and
        // the click callback unchanged.
        product.render(isMonetizationButtonLoading, onClick)
    }
}

/**
 * Places a fading close button in the top-end corner, using a default inset that the reported
 * padding can replace.
 */
@Composable
internal fun BoxScope.CloseButtonOverlay(
    fullscreenUIManager: FullscreenUiManager,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val isTablet = remember { isTablet(context) }
    val orientation = LocalConfiguration.current.orientation
    val minPadding = 20.dp
    val maxPadding = 30.dp
    // On a phone the inset becomes left 20, top 30, right 20, bottom 20; on a tablet it becomes
    // 30, 40, 30, 30.
    val basePadding = if (isTablet) maxPadding else minPadding
    val topPadding = basePadding + 10.dp
    val defaultPaddingRect = remember {
        // The Rect holds the plain dp numbers as integers, not pixels.
        Rect(
            basePadding.value.toInt(),
            topPadding.value.toInt(),
            basePadding.value.toInt(),
            basePadding.value.toInt()
        )
    }
    // Keyed on orientation, so a rotation resets the inset to the default before any new padding
    // is reported.
    val inset = remember(orientation, defaultPaddingRect) { mutableStateOf(defaultPaddingRect) }
    val isCloseButtonVisible = remember { mutableStateOf(false) }
    // Set right after first composition so the 500 ms fade has a change to animate.
    LaunchedEffect(Unit) {
        isCloseButtonVisible.value = true
    }
    // The modifier applies the current inset, and its callback writes any reported inset back into
    // the state, which recomposes with the new padding.
    fadeVisibility(
        modifier = Modifier.align(Alignment.TopEnd)
            .paddingFromRect(inset.value)
            .onPaddingReported(inset.value, fullscreenUIManager) { inset.value = it },
        visible = isCloseButtonVisible.value,
        durationMillis = 500
    ) {
        ProgressIconButton(
            modifier = Modifier.testTag("endScreenCloseButton_AdActivity"),
            onClick = onClick,
            resourceId = R.drawable.close,
        )
    }
}
