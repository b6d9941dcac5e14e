/*
 * Draws a Compose screen that fades in once the visible state turns true and shows the rewarding
 * ad's product, if one can be built, along with the counts of claimed and unclaimed rewards. The
 * product and its icon are remembered, so they are rebuilt only when the communication or the
 * product changes. The screen changes no state itself; its single action finishes the given
 * activity.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The earned-rewards sheet: the rewarding ad's product (when its ad is still registered), how many
 * rewards were claimed and how many wait, and a close button, the only way out.
 */
@Composable
internal fun EarnedRewardScreen(
    rewards: TormeraRewards,
    communication: AdActivityCommunication?,
    activity: Activity,
    visible: State<Boolean>,
) {
    // This is null when the communication or any link of the chain is null. Keying remember on the
    // communication keeps createAdProvider from running on every recomposition.
    val product = remember(communication) { communication?.ad?.advertising?.createAdProvider() }
    // Keyed on the product, so the icon loads once per product. It stays null when there is no
    // communication, no product, or loadIcon returns null.
    val icon = remember(product) { communication?.let { product?.loadIcon(it.imageLoader) } }
    AnimatedVisibility(visible = visible.value, enter = fadeIn()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colors.background),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (icon != null) {
                    Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(64.dp))
                } else {
                    // The bundled reward drawable takes the icon's place at the same 64 dp size,
                    // so the layout does not shift.
                    Image(painter = painterResource(R.drawable.reward), contentDescription = null, modifier = Modifier.size(64.dp))
                }
                if (product != null) {
                    Text(text = product.name, color = MaterialTheme.colors.onBackground)
                }
                // The counts are list sizes formatted into string resources, so both lines show
                // even when a list is empty.
                Text(
                    text = stringResource(R.string.earned_rewards_claimed, rewards.claimed.size),
                    color = MaterialTheme.colors.onBackground,
                )
                Text(
                    text = stringResource(R.string.earned_rewards_unclaimed, rewards.unclaimed.size),
                    color = MaterialTheme.colors.onBackground,
                )
                // Closing does not touch visible or rewards; it only finishes the activity passed
                // in.
                Button(onClick = { activity.finish() }) {
                    Text(text = stringResource(R.string.claim_rewards_close))
                }
            }
        }
    }
}
