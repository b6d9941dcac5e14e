package io.tormera.example

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.tormera.sdk.BackendStandIn
import io.tormera.sdk.awaitAdvancing
import io.tormera.sdk.InteractionListener
import io.tormera.sdk.TormeraAds
import io.tormera.sdk.open.ads.AdActivity
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import io.tormera.sdk.setConnected
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host under Robolectric: starts the backend stand-in, points the SDK at it, opens
 * the game activity and runs its main looper until the SDK has answered every call. It does the
 * device's and the player's part: Robolectric has no player, so when the SDK opens its ad screen
 * the host reports playback to its end, as a player does, and closes the ad from its end screen;
 * the device loses its connection while the third ad plays (the SDK keeps that ad's reward for
 * the claim screen); on the claim screen the player claims the rewards.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        BackendStandIn.use()
        // A device always has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f")
        // The ad screen animates for as long as it shows, so the host moves the compose clock itself.
        compose.mainClock.autoAdvance = false
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup()
        var ads = 0
        await(90_000) {
            val intent = shadowOf(game.get()).nextStartedActivity
            when (intent?.component?.className) {
                AdActivity::class.java.name -> playAd(intent, offline = ++ads == 3)
                ClaimRewardActivity::class.java.name -> claimRewards(intent)
            }
            "done" in ExampleGameActivity.heard
        }
        game.pause().stop().destroy()
    }

    /** Plays the ad to its end as its player reports it, and closes it with its end screen's close button. */
    private fun playAd(intent: Intent, offline: Boolean) {
        if (offline) TormeraAds.controller!!.setConnected(false)
        val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup()
        val player: InteractionListener = screen.get().viewModel
        for (second in 1..10) player.onScroll(second.toFloat(), 10f)
        player.onClick()
        await { runCatching { compose.onNodeWithTag("endScreenCloseButton_AdActivity", useUnmergedTree = true).assertExists() }.isSuccess }
        compose.onNodeWithTag("endScreenCloseButton_AdActivity", useUnmergedTree = true).performClick()
        await { screen.get().isFinishing }
        screen.pause().stop().destroy()
        if (offline) TormeraAds.controller!!.setConnected(true)
    }

    /** Claims the shown rewards, then closes the screen as the system does once it has finished. */
    private fun claimRewards(intent: Intent) {
        val screen = Robolectric.buildActivity(ClaimRewardActivity::class.java, intent).setup()
        await { runCatching { compose.onNodeWithText("Claim").assertIsEnabled() }.isSuccess || screen.get().isFinishing }
        if (!screen.get().isFinishing) compose.onNodeWithText("Claim").performClick()
        await { screen.get().isFinishing }
        screen.pause().stop().destroy()
    }

    /** Runs the main looper and the compose clock on until [condition] holds. */
    private fun await(timeoutMillis: Long = 30_000, condition: () -> Boolean) = compose.awaitAdvancing(timeoutMillis, condition)
}
