package io.tormera.sdk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * A component that displays the playback progress of a media item in the form of a progress bar.
 *
 * @param modifier The modifier to be applied to the progress bar component.
 * @param progressPercentageState The state representing the percentage of completion for the media
 * playback.
 */
@Composable
fun PlaybackProgressBar(
  modifier: Modifier = Modifier,
  progressPercentageState: State<Float>,
) {
  val context = LocalContext.current
  // Read once; the offset treats this width as pixels.
  val screenWidth = remember { DeviceInfo.getScreenSize(context).first }

  val isTablet = remember { isTablet(context) }
  val height = if (isTablet) 8.dp else 4.dp

  Box(modifier = modifier.height(height).fillMaxWidth().testTag("playbackProgressBar_AdActivity")) {
    // Full-width bar slid left by screenWidth * (1 - progress); at 1080 and 0.25 the offset is
    // -810, so the right edge sits 270 from the left. The lambda offset reads progress at
    // placement, so updates skip recomposition.
    Box(modifier = Modifier
        .offset(remember<Density.() -> IntOffset>(progressPercentageState, screenWidth) {
          { IntOffset((-screenWidth * (1 - progressPercentageState.value)).toInt(), 0) }
        })
        .fillMaxSize()
        .background(MaterialTheme.colors.primary))
  }
}
