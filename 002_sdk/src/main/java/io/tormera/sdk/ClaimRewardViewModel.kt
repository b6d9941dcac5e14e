package io.tormera.sdk

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State of the claim-rewards screen: the unclaimed rewards read from storage, the close-button
 * countdown and the claim itself.
 */
internal class ClaimRewardViewModel(
    val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : ViewModel() {
    val logger = TaggedLogger(ClassNameUtils.getSimpleClassName(ClaimRewardViewModel::class.java))

    /**
     * Any posted value, null included, finishes the screen.
     */
    val errorFlow = MutableLiveData<ClaimRewardError?>()

    var onClose: () -> Unit = {}
    lateinit var communication: ClaimRewardCommunication
    lateinit var networkToken: Subscription

    var showCloseButton = true
    var autoClaim = false
    var closeDelaySeconds = 15
    val autoClaimState = mutableStateOf(false)

    var rewards: List<Reward> = emptyList()
    val rewardItems = mutableStateOf<List<Reward>>(emptyList())
    val isOnline = mutableStateOf(true)
    val isCloseVisible = mutableStateOf(false)
    val isClaiming = mutableStateOf(false)

    @Volatile
    private var isVisible = false
    var isDestroyed = false
    var isClosedByUser = false
    var claimedRewards: List<Reward?> = emptyList()
    var purchasedProducts: List<TormeraPurchasedProduct> = emptyList()

    /**
     * Shows the handed rewards that storage still holds unclaimed, then claims them at once with
     * auto-claim, or else counts down the close-button delay while the screen is visible.
     */
    suspend fun loadRewards() {
        val ids = rewards.map { it.id }.toSet()
        val stored = communication.rewardsManager.snapshot().filter { !it.claimed && it.id in ids }
        logger.d("loadRewards - rewards = ${stored.joinToString { it.id }}")
        withContext(mainDispatcher) {
            isOnline.value = communication.networkMonitor.state.isConnected
            rewardItems.value = stored
        }
        if (stored.isEmpty()) {
            errorFlow.postValue(ClaimRewardError(ClaimRewardError.Type.NO_UNCLAIMED_REWARDS))
            return
        }
        if (autoClaim) {
            withContext(mainDispatcher) { claimRewards() }
            return
        }
        var remaining = closeDelaySeconds
        while (remaining > 0) {
            delay(1000L)
            if (isVisible) remaining--
        }
        withContext(mainDispatcher) { isCloseVisible.value = showCloseButton }
    }

    /**
     * Marks the shown rewards claimed in storage and closes the screen. Needs a connection; a
     * second call while claiming does nothing.
     */
    fun claimRewards() {
        if (isClaiming.value || !isOnline.value) return
        isClaiming.value = true
        val items = rewardItems.value
        CoroutineScope(dispatcher).launch {
            communication.rewardsManager.preloadItems(items)
            claimedRewards = items
            withContext(mainDispatcher) {
                isClosedByUser = true
                onClose()
            }
        }
    }

    fun close() {
        isClosedByUser = true
        onClose()
    }

    fun setVisible(visible: Boolean) {
        isVisible = visible
    }
}

/**
 * Keeps the claim screen's online flag in step with the network monitor.
 */
internal class NetworkStatusListener(private val viewModel: ClaimRewardViewModel) : (NetworkMonitor.State) -> Unit {
    override fun invoke(state: NetworkMonitor.State) {
        CoroutineScope(Dispatchers.Main).launch { viewModel.isOnline.value = state.isConnected }
    }
}
