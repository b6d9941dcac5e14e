/*
 * Builds the ad SDK's action buttons in Compose: a text button that can swap its label for a
 * spinner, two wrappers that set its colors and sizes, lookups from ButtonType to theme colors,
 * and an icon button that fades in after a delay. SizedActionButton and TypedActionButton both
 * pass their values on to LoadingButton, which checks whether the device is a tablet to size its
 * text and spinner. CountdownFadeButton waits out a delay, then fades in a ProgressIconButton with
 * no badge. ProgressIconButton shares one interaction source between its outer click area and the
 * inner IconButton.
 */
@file:Suppress("DEPRECATION_ERROR")

package io.tormera.sdk

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Clicks reach onClick in two ways: trackPointerOffset passes its reported gesture type and drops
 * the coordinates, while the Button's own onClick always passes TAP.
 */
@Composable
internal fun LoadingButton(
    modifier: Modifier,
    onClick: (GestureType) -> Unit,
    isLoading: Boolean = false,
    text: String,
    backgroundColor: Color,
    contentColor: Color,
    rounded: Boolean = false,
    fontSize: TextUnit? = null,
    paddingHorizontal: Dp,
    paddingVertical: Dp = 20.dp,
    fontWeight: FontWeight? = FontWeight.Bold,
) {
    val context = LocalContext.current
    // The remember has no key, so the tablet check runs once, using the first context seen.
    val isTablet = remember { isTablet(context) }
    // A null fontSize becomes 20sp on tablets and 17sp otherwise.
    val actualFontSize = fontSize ?: if (isTablet) 20.sp else 17.sp
    // This remember has no key, so the shape is fixed by the value of rounded at first
    // composition. RoundedCornerShape(100) means 100 percent corners, which gives a pill shape.
    val shape = remember {
        when {
            rounded -> RoundedCornerShape(100)
            else -> RoundedCornerShape(6.dp)
        }
    }
    val buttonColors = ButtonDefaults.buttonColors(
        backgroundColor = backgroundColor,
    )
    Button(
        modifier = modifier.trackPointerOffset { gestureType, x, y ->
            onClick(gestureType)
        },
        onClick = {
            onClick.invoke(GestureType.TAP)
        },
        shape = shape,
        colors = buttonColors,
        contentPadding = PaddingValues(horizontal = paddingHorizontal, vertical = paddingVertical)
    ) {
        Box(contentAlignment = Alignment.Center) {
            // While loading, the label stays in the layout at zero alpha, so the Box keeps the
            // label's size and the button does not resize when the spinner replaces it.
            Text(
                text = text,
                color = contentColor,
                fontSize = actualFontSize.getNonScaledSp(),
                letterSpacing = adaptiveTextSize(),
                fontWeight = fontWeight,
                modifier = Modifier.alpha(if (isLoading) 0f else 1f),
            )
            if (isLoading) {
                // The spinner's diameter is 1.2 times the font size, read as dp. For example, 17sp
                // gives 20.4dp. The stroke is 3dp on tablets and 2dp elsewhere.
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size((actualFontSize.getNonScaledSp().value * 1.2f).dp)
                        .testTag("installButtonLoading_AdActivity"),
                    strokeWidth = 2.dp.run { if (isTablet) times(1.5f) else this },
                    color = contentColor,
                )
            }
        }
    }
}

/**
 * Always uses the INSTALL background, square 6dp corners and Medium weight. Its fontSize is never
 * null by the time it reaches LoadingButton, so the 24sp/18sp default here replaces
 * LoadingButton's own default.
 */
@Composable
internal fun SizedActionButton(
    modifier: Modifier = Modifier,
    onClick: (GestureType) -> Unit,
    isLoading: Boolean = false,
    text: String,
    fontSize: TextUnit? = null,
    paddingHorizontal: Dp = 20.dp,
    paddingVertical: Dp = 15.dp,
    contentColor: Color = contentColor(ButtonType.INSTALL),
){
    val context = LocalContext.current
    val isTablet = remember { isTablet(context) }
    val fontSize = fontSize ?: if(isTablet) 24.sp else 18.sp
    LoadingButton(
        modifier = modifier,
        onClick = onClick,
        isLoading = isLoading,
        text = text,
        backgroundColor = backgroundColor(ButtonType.INSTALL),
        contentColor = contentColor,
        rounded = false,
        fontSize = fontSize,
        paddingHorizontal = paddingHorizontal,
        paddingVertical = paddingVertical,
        fontWeight = FontWeight.Medium
    )
}

/**
 * Takes both colors from type, sets horizontal padding to zero and leaves the rest at
 * LoadingButton's defaults, such as bold text and square corners.
 */
@Composable
internal fun TypedActionButton(
    modifier: Modifier = Modifier,
    onClick: (GestureType) -> Unit,
    isLoading: Boolean = false,
    text: String,
    type: ButtonType
){
    LoadingButton(
        modifier = modifier,
        onClick = onClick,
        isLoading = isLoading,
        text = text,
        backgroundColor = backgroundColor(type),
        contentColor = contentColor(type),
        paddingHorizontal = 0.dp,
    )
}

@Composable
fun backgroundColor(type: ButtonType): Color{
    return when(type){
        ButtonType.INSTALL -> MaterialTheme.colors.primary
        ButtonType.SECONDARY -> MaterialTheme.colors.secondary
        ButtonType.PRIMARY -> MaterialTheme.colors.primaryVariant
    }
}

/**
 * Each type pairs with the background chosen above. The exception is PRIMARY, which sets onSurface
 * text on a primaryVariant background.
 */
@Composable
fun contentColor(type: ButtonType): Color{
    return when(type){
        ButtonType.INSTALL -> MaterialTheme.colors.onPrimary
        ButtonType.SECONDARY -> MaterialTheme.colors.onSecondary
        ButtonType.PRIMARY -> MaterialTheme.colors.onSurface
    }
}

/**
 * isVisible only ever goes from false to true. Once the button has faded in, it stays shown even
 * if visible later becomes false.
 */
@Composable
internal fun CountdownFadeButton(
    modifier: Modifier = Modifier,
    resourceId: Int,
    delayMillis: Int,
    visible: Boolean = true,
    onClick: () -> Unit
){
    var isVisible by remember { mutableStateOf(false) }
    // A startTime of 0 means the countdown never started, so a pause before the first resume adds
    // nothing to elapsedTime.
    val startTime = remember { mutableStateOf(0L) }
    val elapsedTime = remember { mutableStateOf(0) }

    // Time spent visible is accumulated across pauses so the delay resumes where it stopped.
    LaunchedEffect(visible) {
        if (!visible){
            if (startTime.value != 0L) {
                // Each change to visible cancels the running effect and its delay. Elapsed time
                // counts from the latest resume. For example, with delayMillis 3000, showing for
                // 1200ms and then pausing stores 1200, and the next resume waits the remaining
                // 1800ms.
                val elapsedTimeSinceStart = Date().time - startTime.value
                elapsedTime.value += elapsedTimeSinceStart.toInt()
            }
        }
        else {
            startTime.value = Date().time
            // Once elapsedTime reaches or passes delayMillis, the delay is 0 and the button shows
            // at once.
            val remainingDelay = if (delayMillis > elapsedTime.value)
                delayMillis - elapsedTime.value
            else 0
            delay(remainingDelay.toLong())
            isVisible = true
        }
    }
    fadeVisibility(
        durationMillis = 500,
        visible = isVisible,
        content = {
            ProgressIconButton(modifier, onClick, 0, resourceId)
        }
    )
}

/**
 * The modifier may be null, in which case a plain Modifier is used.
 */
@Composable
internal fun ProgressIconButton(
    modifier: Modifier? = Modifier,
    onClick: () -> Unit,
    countdownSeconds: Int = 0,
    resourceId: Int
){
    val coroutineScope = rememberCoroutineScope()
    val interactionSource = remember { MutableInteractionSource() }
    val context = LocalContext.current
    val isTablet = remember { isTablet(context) }

    // The outer box is 60dp on tablets and 40dp elsewhere. Its ripple-free click hands onClick and
    // the shared interactionSource to PressAndReleaseAction.perform, launched in the composition's
    // coroutine scope.
    Box(
        contentAlignment = Alignment.Center,
        modifier = (modifier ?: Modifier)
            .size(if(isTablet) (60).dp else 40.dp)
            .clickableNoRipple {
                coroutineScope.launch {
                    PressAndReleaseAction(interactionSource, onClick).perform()
                }
            }
    ) {
        // IconButton gets the transparent ripple theme, and its own taps call onClick directly.
        CompositionLocalProvider(LocalRippleTheme provides TransparentRippleTheme.INSTANCE) {
            IconButton(
                modifier = Modifier.align(Alignment.Center),
                onClick = onClick,
                interactionSource = interactionSource
            ) {
                AdImage(resourceId)()
            }
        }
        // The badge exists only for a positive countdownSeconds. It waits 500ms, then fades in
        // over 500ms.
        if(countdownSeconds > 0){
            // show is remembered inside this branch, so it resets whenever the badge leaves the
            // composition and comes back. The Unit-keyed effect runs once per entry.
            val show = remember { mutableStateOf(false) }
            LaunchedEffect(key1 = Unit, block = {
                delay(500)
                show.value = true
            })
            // On phones, the badge moves 4dp right and 4dp up past the top-end corner. On tablets
            // it is not offset.
            val horizontalOffset = remember { if (isTablet) 0.dp else 4.dp }
            val verticalOffset = remember { if (isTablet) 0.dp else -4.dp }
            val backgroundSize = remember { if (isTablet) 25.dp else 20.dp }
            val fontSize = remember { if (isTablet) 13.sp else 11.sp }
            val bottomPadding = remember { if (isTablet) 2.dp else 1.dp }

            fadeVisibility(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = horizontalOffset, y = verticalOffset)
                    .size(backgroundSize)
                    .clip(CircleShape)
                    .zIndex(1f)
                    .background(MaterialTheme.colors.primaryVariant),
                visible = show.value,
                durationMillis = 500,
                content = {
                    Box(contentAlignment = Alignment.Center){
                        Text(
                            modifier = Modifier.padding(bottom = bottomPadding),
                            text = countdownSeconds.toString(),
                            fontSize = fontSize.getNonScaledSp(),
                            letterSpacing = 0.sp.getNonScaledSp(),
                            color = Color.White,
                        )

                    }
                }
            )
        }
    }
}
