package io.tormera.sdk.open.earnedReward

import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import b.g_2

import com.google.gson.GsonBuilder

import d0.h_2

import e.b_2

import g.c_2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import y.b_2 as y_b_2

class EarnedRewardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get rewards from the intent
        val rewardsJSON =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getSerializableExtra(
                REWARDS_INTENT_KEY, String::class.java
            )
            else intent.getSerializableExtra(REWARDS_INTENT_KEY) as? String)!!
        // Once read, the rewards JSON is removed, so the intent no longer carries it.
        intent.removeExtra(REWARDS_INTENT_KEY)

        // Gson uses the registered adapter for every c_2.a_2 value it deserializes.
        val gson = GsonBuilder().registerTypeAdapter(c_2.a_2::class.java, r.a_2()).create()
        val rewards: g_2 = gson.fromJson(rewardsJSON, g_2::class.java)

        // Both extras are required: a missing ad ID throws here, just as a missing rewards string
        // throws above.
        val adId = intent.extras!!.getString(AD_ID_INTENT_KEY)!!

        val di = b_2.a_5.a(adId)

        // The empty callback consumes every back press, so the system back action never closes
        // this screen.
        onBackPressedDispatcher.addCallback(this) {}
        setContent {
            val state = remember { mutableStateOf(false) }
            val completion = remember(state) { a_2(state) }
            // Offline app sheet: run the completion in the background and show the sheet content
            CoroutineScope(Dispatchers.IO).launch(block = h_2(completion, null))
            y_b_2.a(content = d_2(rewards, di, this@EarnedRewardActivity, state))
        }
    }

    private companion object {
        const val REWARDS_INTENT_KEY = "REWARDS_INTENT_KEY"
        const val AD_ID_INTENT_KEY = "AD_ID_INTENT_KEY"
    }
}
