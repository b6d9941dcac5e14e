/*
 * Draws a faint info icon anchored at the bottom-start of the enclosing box, and tapping it calls
 * onShowPrivacy. Its padding lives in remembered state seeded from the device type. Each rectangle
 * reported back through onPaddingReported replaces that padding, so the modifier is rebuilt with
 * the new value on the next recomposition.
 */
package io.tormera.sdk

import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.PrivacyInfoButton(
    fullscreenUIManager: FullscreenUiManager,
    onShowPrivacy: () -> Unit
) {
    val context = LocalContext.current
    val isTablet = remember { isTablet(context) }

    // The Rect holds padding edges rather than a position, and the two defaults differ only in the
    // bottom edge, 8 on tablets versus 4.
    val buttonPadding = remember {
        mutableStateOf(if (isTablet) {
            Rect(0, 10, 10, 8)
        } else {
            Rect(0, 10, 10, 4)
        })
    }

    val modifier = Modifier
        .clickable(onClick = onShowPrivacy)
        .align(Alignment.BottomStart)
        .paddingFromRect(buttonPadding.value)
        .onPaddingReported(buttonPadding.value, fullscreenUIManager) {
            buttonPadding.value = it
        }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is 28dp on tablets and 20dp elsewhere, drawn at 40 percent opacity.
        Image(
            painter = painterResource(R.drawable.info),
            contentDescription = null,
            modifier = Modifier
                .size(if (isTablet) 28.dp else 20.dp)
                .alpha(0.4f)
                .testTag("infoButton_AdActivity")
        )
    }
}
