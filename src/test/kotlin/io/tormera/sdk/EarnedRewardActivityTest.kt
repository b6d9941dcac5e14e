package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.tormera.sdk.open.earnedReward.EarnedRewardActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The earned-reward screen, started by its intent extras, shows the earned rewards and closes
 * only from its button.
 */
@RunWith(RobolectricTestRunner::class)
class EarnedRewardActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = TormeraAds.cleanup()

    @Test
    fun showsTheEarnedRewardsAndClosesFromItsButton() {
        initializedSdk(Robolectric.buildActivity(Activity::class.java).setup().get())
        val intent = Intent(ApplicationProvider.getApplicationContext(), EarnedRewardActivity::class.java)
            .putExtra("REWARDS_INTENT_KEY", """{"claimed":["r-1","r-2"],"unclaimed":["r-3"]}""")
            .putExtra("AD_ID_INTENT_KEY", "no-such-ad")
        ActivityScenario.launch<EarnedRewardActivity>(intent).use { scenario ->
            // The sheet fades in once its completion has run in the background.
            awaitMainFor { runCatching { compose.onNodeWithText("Rewards earned: 2").assertExists() }.isSuccess }
            compose.onNodeWithText("Rewards waiting: 1").assertExists()
            // Recreated, as on rotation, from the same intent, it shows the same rewards.
            scenario.recreate()
            awaitMainFor { runCatching { compose.onNodeWithText("Rewards earned: 2").assertExists() }.isSuccess }
            // Back is swallowed; the close button finishes the screen.
            lateinit var screen: Activity
            scenario.onActivity { screen = it; it.onBackPressedDispatcher.onBackPressed(); assertTrue(!it.isFinishing) }
            compose.onNodeWithText("Close").performClick()
            compose.waitForIdle()
            assertTrue(screen.isFinishing)
        }
    }
}
