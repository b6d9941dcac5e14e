package io.tormera.sdk

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.tormera.sdk.open.claimReward.ClaimRewardActivity

/**
 * Reports the claim-rewards screen as shown to its listener once, when the activity first starts.
 */
internal class ActivityLifecycleBinder {
    fun bind(activity: ClaimRewardActivity) {
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                activity.viewModel.communication.listener.onRewardScreenShown()
            }
        })
    }
}
