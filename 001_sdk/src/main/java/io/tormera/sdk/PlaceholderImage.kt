/*
 * Draws a drawable resource as a decorative image that fills its parent inside a 2 dp inset,
 * stretched to fit without keeping its aspect ratio.
 */
package io.tormera.sdk

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun PlaceholderImage(imageResId: Int) {
    // With a null contentDescription, accessibility services treat the image as decorative.
    Image(
        painter = painterResource(id = imageResId),
        contentDescription = null,
        modifier = Modifier.fillMaxSize().padding(2.dp),
        contentScale = ContentScale.FillBounds,
    )
}
