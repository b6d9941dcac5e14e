package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A pending reward for a store ad, stored through the SDK's rewards cache. */
internal fun storedReward(sdk: AdManager, id: String, ad: Advertising = targetAppAd("ad-$id", "com.example.puzzle")): Reward {
    val reward = Reward(Ad(AdType.REWARDED, id, ad, AdFlowSource.TriggerAdFlowSource(), null, emptyMap()), false, System.currentTimeMillis(), null)
    runBlocking { sdk.rewardsManager.loadItem(reward) }
    return reward
}

/**
 * J21: the claim-rewards screen shows the stored rewards, claims them and reports to its listener.
 */
@RunWith(RobolectricTestRunner::class)
class ClaimRewardActivityTest {
    private class Listener : ClaimRewardsListener {
        val heard = mutableListOf<String>()
        override fun onRewardScreenShown() { heard += "shown" }
        override fun onRewardScreenFailed(error: ClaimRewardError) { heard += "failed ${error.type}" }
        override fun onRewardScreenClosed() { heard += "closed" }
        override fun onUserPurchasedProducts(products: List<TormeraPurchasedProduct>) { heard += "purchased" }
        override fun onUserClaimedRewards(rewards: List<TormeraReward>) { heard += "claimed ${rewards.map { it.id }}" }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var sdk: AdManager

    @Before
    fun setUp() {
        sdk = initializedSdk(Robolectric.buildActivity(Activity::class.java).setup().get())
        sdk.networkMonitor.state = NetworkMonitor.State(NetworkType.WIFI, true)
    }

    @After
    fun tearDown() = TormeraAds.cleanup()

    private fun launch(rewards: List<Reward>, listener: Listener): ClaimRewardCommunication {
        val communication = ClaimRewardCommunication(
            rewards, listener, sdk.rewardsManager, sdk.networkMonitor, sdk.repository.analytics,
            { ClaimRewardConfig(closeDelaySeconds = 0) },
        )
        CommunicationStore.communications[communication.id] = communication
        val intent = Intent(ApplicationProvider.getApplicationContext(), ClaimRewardActivity::class.java)
            .putExtra(CommunicationStore.ID_INTENT_KEY, communication.id)
        val scenario = ActivityScenario.launch<ClaimRewardActivity>(intent)
        awaitMainFor { scenario.state == Lifecycle.State.DESTROYED || listener.heard.isNotEmpty() }
        return communication.also { scenarios += scenario }
    }

    private val scenarios = mutableListOf<ActivityScenario<ClaimRewardActivity>>()

    /** Waits for the screen to finish itself, then destroys it as the system does a finished activity. */
    private fun awaitFinished() {
        var finishing = false
        awaitMainFor { compose.waitForIdle(); scenarios.single().onActivity { finishing = it.isFinishing }; finishing }
        scenarios.single().moveToState(Lifecycle.State.DESTROYED)
    }

    @Test
    fun claimsTheShownRewardsAndReportsThemToTheListener() {
        val reward = storedReward(sdk, "reward-1")
        val listener = Listener()
        val communication = launch(listOf(reward), listener)

        awaitMainFor { runCatching { compose.onNodeWithText("Puzzle").assertExists() }.isSuccess }
        compose.onNodeWithText("Claim").performClick()
        awaitFinished()

        assertEquals(listOf("shown", "claimed [reward-1]", "closed"), listener.heard)
        assertTrue(runBlocking { sdk.rewardsManager.snapshot() }.single { it.id == "reward-1" }.claimed)
        assertFalse(CommunicationStore.communications.containsKey(communication.id))
    }

    @Test
    fun withoutUnclaimedRewardsTheScreenFailsAndSaysWhy() {
        val listener = Listener()
        launch(emptyList(), listener)
        awaitFinished()
        assertEquals(listOf("shown", "claimed []", "failed NO_UNCLAIMED_REWARDS"), listener.heard)
    }
}
