/*
 * Drives the claim-rewards screen under Robolectric. A reward is stored in the SDK's rewards
 * cache, the screen is requested through TormeraAds.showClaimRewards, and the intent the facade
 * starts on the host is relaunched in an ActivityScenario. A recording listener turns each
 * callback into a string, so every test checks the exact order of callbacks. launch must run
 * before awaitFinished, because awaitFinished works on the single scenario that launch adds.
 * tearDown cleans up TormeraAds, so each test starts uninitialized.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A pending reward for a store ad, stored through the SDK's rewards cache. */
internal fun storedReward(sdk: AdManager, id: String, ad: Advertising = targetAppAd("ad-$id", "com.example.puzzle")): Reward {
    // The reward's ad gets the reward id as its object id and the automatic trigger flow source,
    // and it is stamped with the current time. runBlocking makes loadItem finish storing it before
    // the caller opens a screen or reads the cache.
    val reward = Reward(Ad(AdType.REWARDED, id, ad, AdFlowSource.TriggerAdFlowSource(), null, emptyMap()), false, System.currentTimeMillis(), null)
    runBlocking { sdk.rewardsManager.loadItem(reward) }
    return reward
}

/**
 * A game opens the claim-rewards screen through the facade; it shows the stored rewards,
 * claims them and reports to its listener.
 */
@RunWith(RobolectricTestRunner::class)
class ClaimRewardActivityTest {
    /**
     * Each callback appends one string to heard, so a whole sequence can be compared with one
     * assertEquals. A failure is recorded with its error type, as in failed NOT_INITIALIZED. A
     * claim is recorded with the ids of the claimed rewards in list form, as in claimed
     * [reward-1], or claimed [] when none were claimed.
     */
    private class Listener : ClaimRewardsListener {
        val heard = mutableListOf<String>()
        override fun onRewardScreenShown() { heard += "shown" }
        override fun onRewardScreenFailed(error: ClaimRewardError) { heard += "failed ${error.type}" }
        override fun onRewardScreenClosed() { heard += "closed" }
        override fun onUserPurchasedProducts(products: List<TormeraPurchasedProduct>) { heard += "purchased" }
        override fun onUserClaimedRewards(rewards: List<TormeraReward>) { heard += "claimed ${rewards.map { it.id }}" }
    }

    /**
     * An empty compose rule launches no activity of its own, so it finds nodes in whichever
     * ClaimRewardActivity the scenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = TormeraAds.cleanup()

    /**
     * Sets the network monitor's state to connected Wi-Fi right after initialize, so the screen
     * starts from a known online state.
     */
    private fun initialized(): AdManager = initializedSdk(host).also {
        it.networkMonitor.state = NetworkMonitor.State(NetworkType.WIFI, true)
    }

    /** Opens the screen as a game does, through the facade, and starts what the facade asked for. */
    private fun launch(listener: Listener) {
        // Before initialize, the facade reports a failure to the listener and starts nothing. So
        // the loop waits for whichever comes first: a started intent or a callback.
        TormeraAds.showClaimRewards(host, listener)
        var intent: Intent? = null
        awaitMainFor { intent = shadowOf(host).nextStartedActivity; intent != null || listener.heard.isNotEmpty() }
        // With no intent the screen was never started, so launch returns without adding a
        // scenario, and the test reads the failure from the listener alone.
        val scenario = ActivityScenario.launch<ClaimRewardActivity>(intent ?: return)
        // Waits until the screen has reported something or has already destroyed itself, so a test
        // only touches the UI after the screen reacted.
        awaitMainFor { scenario.state == Lifecycle.State.DESTROYED || listener.heard.isNotEmpty() }
        scenarios += scenario
    }

    private val scenarios = mutableListOf<ActivityScenario<ClaimRewardActivity>>()

    /** Waits for the screen to finish itself, then destroys it as the system does a finished activity. */
    private fun awaitFinished() {
        var finishing = false
        // waitForIdle runs pending compose work before each check. isFinishing can only be read
        // inside onActivity. single() fails unless exactly one scenario was launched.
        awaitMainFor { compose.waitForIdle(); scenarios.single().onActivity { finishing = it.isFinishing }; finishing }
        // The scenario is moved to DESTROYED, as the system does with a finished activity, so the
        // screen's teardown runs before the assertions.
        scenarios.single().moveToState(Lifecycle.State.DESTROYED)
    }

    @Test
    fun claimsTheShownRewardsAndReportsThemToTheListener() {
        val sdk = initialized()
        storedReward(sdk, "reward-1")
        val listener = Listener()
        launch(listener)

        // The stored reward's ad targets com.example.puzzle. The test waits until a Puzzle node
        // exists, because the rewards appear only after the screen has loaded them.
        awaitMainFor { runCatching { compose.onNodeWithText("Puzzle").assertExists() }.isSuccess }
        compose.onNodeWithText("Claim").performClick()
        awaitFinished()

        // The expected order is shown, then the claim with the reward's id, then closed. The
        // reward must also be marked claimed in the cache, and no communication may remain in
        // CommunicationStore.
        assertEquals(listOf("shown", "claimed [reward-1]", "closed"), listener.heard)
        assertTrue(runBlocking { sdk.rewardsManager.snapshot() }.single { it.id == "reward-1" }.claimed)
        assertTrue(CommunicationStore.communications.isEmpty())
    }

    @Test
    fun aRotatedScreenStaysOpenWithItsRewards() {
        storedReward(initialized(), "reward-1")
        val listener = Listener()
        launch(listener)
        awaitMainFor { runCatching { compose.onNodeWithText("Puzzle").assertExists() }.isSuccess }

        // recreate destroys and rebuilds the activity as rotation does. The rebuilt screen reports
        // shown a second time, which is why shown appears twice in the expected list. It must
        // still list the same reward.
        scenarios.single().recreate()
        awaitMainFor { runCatching { compose.onNodeWithText("Puzzle").assertExists() }.isSuccess }
        compose.onNodeWithText("Claim").performClick()
        awaitFinished()
        assertEquals(listOf("shown", "shown", "claimed [reward-1]", "closed"), listener.heard)
    }

    @Test
    fun withoutUnclaimedRewardsOrBeforeInitializeTheScreenFailsAndSaysWhy() {
        // Launched before initialize, the screen never starts, and the listener hears only failed
        // NOT_INITIALIZED.
        val early = Listener()
        launch(early)
        assertEquals(listOf("failed NOT_INITIALIZED"), early.heard)

        // After initialize, with nothing stored, the screen still opens and reports shown and an
        // empty claim. It then fails with NO_UNCLAIMED_REWARDS and finishes itself, which
        // awaitFinished waits for.
        initialized()
        val listener = Listener()
        launch(listener)
        awaitFinished()
        assertEquals(listOf("shown", "claimed []", "failed NO_UNCLAIMED_REWARDS"), listener.heard)
    }
}
