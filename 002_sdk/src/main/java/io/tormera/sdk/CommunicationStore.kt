package io.tormera.sdk

import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

/**
 * Settings of the claim-rewards screen; a null field keeps the screen's default.
 */
internal data class ClaimRewardConfig(
    val showCloseButton: Boolean? = null,
    val autoClaim: Boolean? = null,
    val closeDelaySeconds: Int? = null,
)

internal fun interface ClaimRewardConfigProvider {
    fun claimRewardConfig(): ClaimRewardConfig?
}

/**
 * What the claim-rewards screen is handed: the pending rewards, the listener that hears the
 * outcome and the SDK parts the screen works with.
 */
internal class ClaimRewardCommunication(
    val rewards: List<Reward>,
    val listener: ClaimRewardsListener,
    val rewardsManager: ItemCache,
    val networkMonitor: NetworkMonitor,
    val analytics: AdSession,
    val configProvider: ClaimRewardConfigProvider = ClaimRewardConfigProvider { null },
    val onFinish: () -> Unit = {},
    val id: String = UuidGenerator.INSTANCE.generateUuid().toString(),
)

/**
 * Hands a [ClaimRewardCommunication] to the claim-rewards screen: the starter puts it under its id
 * and passes the id as the intent extra [ID_INTENT_KEY].
 */
internal object CommunicationStore {
    const val ID_INTENT_KEY = "AD_ACTIVITY_ID_INTENT_KEY"

    val communications = ConcurrentHashMap<String, ClaimRewardCommunication>()

    /**
     * Throws IllegalStateException when the intent has no id or no communication is stored under it.
     */
    fun fromIntent(intent: Intent): ClaimRewardCommunication {
        val id = intent.getStringExtra(ID_INTENT_KEY) ?: throw IllegalStateException("No communication id in the intent")
        return communications[id] ?: throw IllegalStateException("No communication for id $id")
    }

    fun release(communication: ClaimRewardCommunication) {
        communications.remove(communication.id)
    }
}
