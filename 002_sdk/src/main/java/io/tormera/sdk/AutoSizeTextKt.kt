/*
 * Renders a Compose Text that shrinks its font until the text fits its height. Font size and the
 * optional line height live in remembered state. Each layout pass reports through onTextLayout,
 * which lowers them by one step on a height overflow and so triggers recomposition. Drawing is
 * held back until a layout fits or the minimum size is reached, so intermediate sizes are not
 * drawn.
 */
package io.tormera.sdk

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun AutoSizeText(
    text: String,
    fontSizeRange: FontSizeRange,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    // If the text changes, sizing starts again from the largest font size
    var lineHeightVar by remember { mutableStateOf(lineHeight.value) }
    // Starts at the largest size, and only onTextLayout lowers it.
    var fontSize by remember { mutableStateOf(fontSizeRange.max.value) }
    var readyToDraw by remember { mutableStateOf(false) }
    // Last text seen, compared on each recomposition to detect a change.
    val prevText = remember { mutableStateOf(text) }
    if (text != prevText.value) {
        prevText.value = text
        fontSize = fontSizeRange.max.value
        lineHeightVar = lineHeight.value
        readyToDraw = false
    }

    // The shrinking line height is applied only when the caller gave one, otherwise Unspecified
    // passes through and the style decides.
    val computedLineHeight = if (lineHeight != TextUnit.Unspecified) lineHeightVar.sp else lineHeight
    val computedFontSize = fontSize.sp

    // Skipping drawContent hides each oversized layout pass while its size is still being reduced.
    val finalModifier = modifier.drawWithContent {
        if (readyToDraw) drawContent()
    }

    // Shrinks the font step by step until the text fits or the minimum size is reached
    val onTextLayout: (TextLayoutResult) -> Unit = {
        if (it.didOverflowHeight && !readyToDraw) {
            val newFontSize = fontSize - fontSizeRange.step.value

            // Example: with max 20, min 12 and step 2, the size goes 20, 18, 16, 14, then 12 is
            // clamped to the minimum and drawn even if it still overflows.
            if (newFontSize <= fontSizeRange.min.value) {
                fontSize = fontSizeRange.min.value
                readyToDraw = true
            } else {
                fontSize = newFontSize
            }

            if (lineHeight != TextUnit.Unspecified &&
                (lineHeightVar - fontSizeRange.step.value > fontSizeRange.min.value)
            ) {
                lineHeightVar -= fontSizeRange.step.value
            } else if (lineHeight != TextUnit.Unspecified) {
                // Once another step would reach the minimum, the line height is pinned two units
                // above the minimum font size.
                lineHeightVar = fontSizeRange.min.value + 2
            }
        } else {
            // A fitting layout, or any layout after readiness, marks the text drawable.
            readyToDraw = true
        }
    }

    Text(
        text,
        finalModifier,
        color,
        computedFontSize,
        fontStyle,
        fontWeight,
        fontFamily,
        letterSpacing,
        textDecoration,
        textAlign,
        computedLineHeight,
        overflow,
        softWrap,
        maxLines,
        onTextLayout = onTextLayout,
        style = style
    )
}
