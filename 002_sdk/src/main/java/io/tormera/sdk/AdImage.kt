/*
 * Draws a drawable resource as a decorative image with no content description. The image fills its
 * parent, stretched to the bounds without keeping its aspect ratio, and is inset by 2 dp. The
 * wrapper is called like a composable function through invoke.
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

class AdImage(private val resourceId: Int) {
    @Composable
    operator fun invoke(){
        Image(
            painter = painterResource(id = resourceId),
            contentDescription = null,

            modifier = Modifier
                .fillMaxSize()
                .padding(2.dp),

            contentScale = ContentScale.FillBounds,
        )
    }
}
