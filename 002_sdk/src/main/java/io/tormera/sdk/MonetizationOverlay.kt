/*
 * Draws the ad's overlay inside a Box based on the view model's screenState. In PLAYBACK it shows
 * a bottom-end banner with the product icon, name, subtitle and call-to-action button. In
 * ENDSCREEN it shows an EndScreen with a close handler. ShowCtaButton sizes the paddings and
 * button by whether the device is a tablet. Taps on the action button go to
 * onMonetizationActionClick.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxScope.ShowAdOverlay(
    activity: Activity,
    viewModel: TormeraAdViewModel,
    fullscreenUIManager: CutoutPaddingHelper,
    onMonetizationActionClick: (GestureType) -> Unit,
) {
    val context = LocalContext.current

    // The key is the productMeta State object itself, and reads of its value below still follow
    // changes to that object.
    val metaState = remember(viewModel.productMeta) {
        viewModel.productMeta
    }

    // Keeps the icon bitmap read on first composition; with no key, it keeps that bitmap even if
    // productMeta changes later.
    val decodedImage = remember { mutableStateOf(metaState.value.iconBitmap) }

    // Screen states other than PLAYBACK and ENDSCREEN draw nothing here.
    when (viewModel.screenState.value) {
        ScreenState.PLAYBACK -> {
            // These strings are resolved once on entering PLAYBACK and kept while it lasts, so
            // product changes during playback don't update them.
            val ctaButton = remember {
                metaState.value.product.titleResolver
                    .invoke(context)
            }

            val productName = remember { metaState.value.product.name }

            val productDescription = remember { metaState.value.product.subtitleResolver.invoke(context) }

            ShowCtaButton(
                decodedImage.value,
                viewModel.isDebouncing,
                ctaButton,
                productName,
                productDescription,
                onMonetizationActionClick
            )
        }

        ScreenState.ENDSCREEN -> {
            val meta = metaState.value
            EndScreen(
                fullscreenUIManager,
                EndScreenContent(decodedImage.value, meta.product),
                viewModel.skipVisible,
                viewModel.isDebouncing,
                {
                    // Closing stops the end timer first. It then either finishes the activity, or
                    // marks the ad finished and hands off to fullscreenBehaviour with
                    // ClickSource.AUTO.
                    viewModel.logger.d("onCloseClick - adId = ${viewModel.adId}")
                    viewModel.cancelEndTimer()
                    // Closes right away when allowed, otherwise leaves the reward to be claimed later
                    if (viewModel.isInteractive.value) {
                        viewModel.finishActivity(activity)
                    } else {
                        viewModel.logger.d("onClaimLaterClick - adId = ${viewModel.adId}")
                        viewModel.cancelEndTimer()
                        viewModel.finished = true
                        viewModel.fullscreenBehaviour.show(activity, ClickSource.AUTO)
                    }
                },
                onMonetizationActionClick
            )
        }

        else -> {}
    }
}

@Composable
internal fun BoxScope.ShowCtaButton(
    bitmap: ImageBitmap?,
    isLoading: State<Boolean>,
    ctaText: String,
    productName: String?,
    productDescription: String?,
    onClick: (GestureType) -> Unit,
) {
    val context = LocalContext.current

    val isTablet = remember {
        context.isTablet()
    }

    // Tablets get 30dp start and 50dp bottom offsets and 20dp inner padding; phones get 10dp, 20dp
    // and 10dp.
    val startSideOffset = if (isTablet) 30.dp else 10.dp
    val bottomSideOffset = if (isTablet) 50.dp else 20.dp

    val modifier = Modifier
        .padding(startSideOffset, bottomSideOffset)
        .background(MaterialTheme.colors.background.copy(alpha = 0.4f), RoundedCornerShape(6.dp))

    val innerPadding = if (isTablet) 20.dp else 10.dp

    AdBanner(
        modifier
            .padding(innerPadding)
            .align(Alignment.BottomEnd),
        bitmap,
        productName,
        productDescription
    ) {

        val loading = isLoading.value
        // Phones showing a name with call-to-action text over three characters get 8dp vertical
        // padding, and everything else gets 30dp. "Install" (7 chars) gives 8dp on a phone and
        // 30dp on a tablet.
        val buttonHeight = if (productName != null && ctaText.length > 3 && !isTablet) 8.dp else 30.dp
        // Same length rule: long text on phones uses 16sp, and otherwise null is passed as the
        // font size.
        val buttonTextSize = if (ctaText.length > 3 && !isTablet) 16.sp else null
        SizedActionButton(
            onClick = onClick,
            isLoading = loading,
            text = ctaText,
            fontSize = buttonTextSize,
            paddingVertical = buttonHeight
        )
    }
}
