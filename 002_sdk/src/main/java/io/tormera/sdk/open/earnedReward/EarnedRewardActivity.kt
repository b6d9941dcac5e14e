/*
 * Shows the earned-rewards screen for one ad. It takes the rewards JSON from saved state or the
 * launching intent, parses it with Gson into TormeraRewards, looks up the ad's communication by ad
 * id and renders EarnedRewardScreen inside the SDK theme. The JSON is also kept in a field so that
 * onSaveInstanceState can write it back.
 */
package io.tormera.sdk.open.earnedReward

import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.google.gson.GsonBuilder

import io.tormera.sdk.AdActivityRegistry
import io.tormera.sdk.EarnedRewardScreen
import io.tormera.sdk.PurchaseProduct
import io.tormera.sdk.RewardInAppPurchaseAdapter
import io.tormera.sdk.ThemeProvider
import io.tormera.sdk.TormeraRewards

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EarnedRewardActivity : ComponentActivity() {
    private var savedRewardsJSON: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get rewards from the intent
        val rewardsJSON = savedInstanceState?.getString(REWARDS_INTENT_KEY) ?:
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getSerializableExtra(
                REWARDS_INTENT_KEY, String::class.java
            )
            else intent.getSerializableExtra(REWARDS_INTENT_KEY) as? String)!!
        // Once the extra is removed, the JSON can only return through the bundle written in
        // onSaveInstanceState.
        intent.removeExtra(REWARDS_INTENT_KEY)
        savedRewardsJSON = rewardsJSON

        // Gson uses the registered adapter for every PurchaseProduct value it deserializes.
        val gson = GsonBuilder().registerTypeAdapter(PurchaseProduct::class.java, RewardInAppPurchaseAdapter()).create()
        val rewards: TormeraRewards = gson.fromJson(rewardsJSON, TormeraRewards::class.java)

        // A missing ad id makes the !! throw a NullPointerException.
        val adId = intent.extras!!.getString(AD_ID_INTENT_KEY)!!

        // The ad's registered communication, if its ad activity is still known.
        val di = AdActivityRegistry.communications[adId]

        // The empty callback takes every back press, so back does not close the screen.
        onBackPressedDispatcher.addCallback(this) {}
        setContent {
            // The state starts false. The effect sets it to true after the first composition, and
            // the screen receives that state.
            val state = remember { mutableStateOf(false) }
            // Keyed on state, the same lambda is kept, so the effect keyed on it does not run
            // again.
            val completion = remember(state) { { state.value = true } }
            // Offline app sheet: run the completion in the background and show the sheet content
            LaunchedEffect(completion) { completion() }
            ThemeProvider.sdkTheme(content = { EarnedRewardScreen(rewards, di, this@EarnedRewardActivity, state) })
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written while the field is still null.
        savedRewardsJSON?.let { outState.putString(REWARDS_INTENT_KEY, it) }
    }

    private companion object {
        const val REWARDS_INTENT_KEY = "REWARDS_INTENT_KEY"
        const val AD_ID_INTENT_KEY = "AD_ID_INTENT_KEY"
    }
}
