/*
 * Draws a reward image in Compose at a fixed square size. A loaded bitmap is centred and clipped
 * to rounded corners, and a null bitmap falls back to a bundled drawable. DynamicImage picks the
 * size and DynamicImageContent does the drawing.
 */
package io.tormera.sdk

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun DynamicImage(
    image: ImageBitmap?,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Because remember has no keys, isTablet runs only on first composition, and its result is
    // reused on every recomposition.
    val isTabletFlag = remember {
        isTablet(context)
    }
    // larger image on tablets
    val size = if (isTabletFlag) 80.dp else 50.dp
    DynamicImageContent(image, modifier = modifier.size(size))
}

@Composable
internal fun DynamicImageContent(
    image: ImageBitmap?,
    modifier: Modifier
) {
    // The fallback drawable takes the sized modifier directly. A loaded bitmap instead sits inside
    // a Box that carries the size, so the bitmap is laid out within those bounds and centred
    // there.
    if (image == null) {
        androidx.compose.foundation.Image(
            painter = painterResource(id = R.drawable.reward),
            contentDescription = "Default Dynamic Image",
            modifier = modifier
        )
    } else {
        Box(modifier = modifier) {
            androidx.compose.foundation.Image(
                bitmap = image,
                contentDescription = "Loaded Dynamic Image",
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(6.dp)),
            )
        }
    }
}
