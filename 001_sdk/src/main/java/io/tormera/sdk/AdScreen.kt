package io.tormera.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import java.io.File
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * The ad's html overlay: reads the downloaded overlay page at [url] and shows it over the player;
 * a page that can't be read falls back to the native screen.
 */
@Composable
internal fun HtmlOverlay(activity: Activity, viewModel: TormeraAdViewModel,
                         controller: PlaybackController, url: String) {
    val html = remember(url) { runCatching { File(url).readText() }.getOrNull() }
    if (html == null) {
        LaunchedEffect(url) {
            controller.fallback(PlaybackController.FallbackReason.LOAD_ERROR, "overlay html not read - $url")
        }
        return
    }
    renderAdScreen(activity, viewModel, controller, html)
}

@Suppress("unused", "SameParameterValue", "UNUSED_PARAMETER", "PropertyName")
@Composable internal fun renderAdScreen(activity: Activity, viewModel: TormeraAdViewModel,
                                        controller: PlaybackController, html: String) {
    // Dims the background while the endscreen is shown; fully transparent otherwise.
    val targetAlpha = if (viewModel.screenState.value == LayoutMode.ENDSCREEN) 0.75f else 0.0f
    val alpha by animateFloatAsState(targetValue = targetAlpha, animationSpec = tween(durationMillis = 400))
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colors.background.copy(alpha = alpha)))

    // The icon as a PNG data URL, encoded once per bitmap change. Empty when there is no icon
    // or encoding fails.
    val meta = viewModel.getProductMeta().value
    val logo = meta.iconBitmap
    val logoDataUrl = remember(logo) { logo?.asAndroidBitmap()?.let {
        try { val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality of 100 is ignored. A failed compress yields an empty
            // URL rather than a partial one.
            if (!it.compress(Bitmap.CompressFormat.PNG, 100, out)) ""
            else "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) { "" }
    } ?: "" }

    // Safe-area insets reported through the web view; empty until the first report.
    var safeArea by remember { mutableStateOf(PlaybackController.SafeArea.EMPTY) }

    // Render state for the page, recomputed when the icon or the safe area changes or when a
    // state read inside the derivation changes.
    val context = LocalContext.current
    val renderState by remember(logoDataUrl, safeArea) {
        derivedStateOf {
            val screen = if (viewModel.screenState.value == LayoutMode.ENDSCREEN)
                PlaybackController.Screen.ENDSCREEN else PlaybackController.Screen.PLAYER
            val product = viewModel.getProductMeta().value.product
            val closeButtonVisible = viewModel.canSkip.value
            val closeVisible = viewModel.skipVisible.value
            val isUiBlocked = viewModel.isAnyOverlayVisible()
            val isUiLoading = viewModel.isDebouncing.value
            val isUiSettingsOpen = viewModel.finishRequested.value
            val isUiMuted = viewModel.isMuted.value
            val currentTimeMs = viewModel.playbackProgress.value
            val durationMs = viewModel.duration.value
            // The skip delay, known once the behaviour is showing.
            val startTimeMs = (viewModel.fullscreenBehaviour.retryCount * 1000f).takeIf { viewModel.isReady }
        // Each button can show only on its own screen, and mute is reported only on the player and
        // is null on the endscreen.
        PlaybackController.State(
            screen = screen, icon = logoDataUrl, price = (product as? LoadedInAppPurchase)?.displayPrice ?: product.subtitleResolver(context) ?: "",
            skipVisible = screen == PlaybackController.Screen.PLAYER && closeButtonVisible, closeVisible = screen == PlaybackController.Screen.ENDSCREEN && closeVisible,
            paused = isUiBlocked, loading = isUiLoading, safeArea = safeArea, offlineDialogVisible = isUiSettingsOpen,
            muted = if (screen == PlaybackController.Screen.PLAYER) isUiMuted else null,
            // Times are in milliseconds: the current position is floored to half seconds, the
            // others are rounded to hundredths of a second. All are null without a duration.
            videoPosition = when {
                durationMs > 0f -> {
                    // The result is in seconds. For example, 7300 ms gives 7.3 / 0.5 = 14.6,
                    // truncated to 14, so 7.0. The clamp keeps it between 0 and the duration, so
                    // toInt floors it.
                    val sec = (currentTimeMs.coerceIn(0f, durationMs) / 1000 / 0.5f).toInt() * 0.5f
                    sec
                }
                else -> null
            },
            videoDuration = when {
                durationMs > 0f -> {
                    // This comes from the duration alone, not the current position. For example,
                    // 12344 ms gives 1234.4, rounded to 1234, so 12.34.
                    val sec = (durationMs / 10).roundToInt() / 100.0f
                    sec
                }
                else -> null
            },
            skipDelay = when {
                screen == PlaybackController.Screen.PLAYER && durationMs > 0f && startTimeMs != null -> {
                    // This is set only on the player screen and only after start, since
                    // startTimeMs is null until isReady. It is clamped before rounding, so
                    // 15000 against a 12000 duration gives 12.0.
                    val sec = (startTimeMs.coerceIn(0f, durationMs) / 10).roundToInt() / 100.0f
                    sec
                }
                else -> null
            },
            product = (product as? LoadedInAppPurchase)?.toProductData()
            )
        }
    }

    // Hands the render state to the controller whenever it differs from the one it already has.
    LaunchedEffect(renderState) {
        if (renderState != controller.state) {
            // The state is stored before pushRenderState runs, and a state equal to the active one
            // triggers no update.
            controller.state = renderState
            controller.pushRenderState()
        }
    }

    // Each safe-area report writes safeArea, a key of the render-state remember, so the derivation
    // is rebuilt with the new insets.
    PlaybackOverlay(controller, html, Modifier.fillMaxSize().testTag("htmlOverlay_AdActivity"),
        { safeArea = it },
        { wv -> AdWebViewBridge(wv, viewModel, activity) })
}
