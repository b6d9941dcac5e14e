package io.tormera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only ORIENTATION_LANDSCAPE counts; square and undefined orientations report false.
 */
fun isLandscape(orientation: Int): Boolean = orientation == Configuration.ORIENTATION_LANDSCAPE

fun isTablet(context: Context): Boolean {
    val displayMetrics = context.resources.displayMetrics
    // The shorter side is used, so the result is the same in portrait and landscape.
    val screenWidth = displayMetrics.widthPixels.coerceAtMost(displayMetrics.heightPixels)
    // For example, 1080 px at density 2.75 gives about 392.7 dp, which is not a tablet.
    val dpWidth = screenWidth / displayMetrics.density
    return dpWidth > 600
}

/** The receiver form of [isTablet]. */
@JvmName("isTabletReceiver")
fun Context.isTablet(): Boolean = isTablet(this)

@SuppressLint("ModifierFactoryUnreferencedReceiver")
fun Modifier.clickableNoRipple(
    onClick: () -> Unit
): Modifier = composed {
    // remember keeps one interaction source across recompositions, and a null indication drops the
    // ripple.
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick
    )
}

/**
 * Rect values are taken as dp, not pixels, and are added after any earlier padding.
 */
fun Modifier.paddingFromRect(rect: Rect): Modifier = this.then(
    Modifier.padding(
        start = rect.left.dp,
        top = rect.top.dp,
        end = rect.right.dp,
        bottom = rect.bottom.dp
    )
)

fun Modifier.onPaddingReported(
    defaultPadding: Rect,
    fullscreenUIManager: CutoutPaddingHelper,
    onPadding: (Rect) -> Unit
): Modifier {
    // composed is needed so LocalContext can be read when the modifier is applied.
    return this.composed {
        val context = LocalContext.current
        Modifier.onGloballyPositioned(
            LayoutBoundsListener(onPadding, fullscreenUIManager, context, defaultPadding)
        )
    }
}

@Composable
fun adaptiveTextSize(): TextUnit {
    val ctx = LocalContext.current
    // Computed once per composition, so it is not recomputed on a later configuration change.
    val textSize = remember { if (isTablet(ctx)) 0.3.sp else 0.4.sp }

    return textSize.getNonScaledSp()
}

@Composable
fun TextUnit.getNonScaledSp(): TextUnit {
    val systemFontScale = LocalDensity.current.fontScale
    // Dividing by fontScale cancels the user's font scaling. For example, 0.4 sp at scale 1.3
    // becomes about 0.308 sp.
    return (value / systemFontScale).sp
}

/** The property form of [getNonScaledSp]. */
val TextUnit.nonScaledSp: TextUnit
    @Composable get() = getNonScaledSp()

/**
 * Converts pixels (px) to density-independent pixels (dp) based on screen density.
 * @return The equivalent dp value.
 */
fun Int.pxToDp(): Int {
    // System resources are used, not the app's context, so app-level density overrides are
    // ignored.
    val scale = Resources.getSystem().displayMetrics.density
    // This truncates toward zero. For example, 100 px at density 2.75 gives 36.
    return (this / scale).toInt()
}

fun Int.dpToPx(): Int {
    val density = Resources.getSystem().displayMetrics.density
    // This truncates too. For example, 16 dp at density 2.75 gives 44 px.
    return (this * density).toInt()
}

@SuppressLint("ModifierFactoryUnreferencedReceiver")
fun Modifier.trackPointerOffset(onClick: (GestureType, Offset, IntSize) -> Unit): Modifier =
    composed { OffsetTrackingLambda(onClick).invoke(this) }
