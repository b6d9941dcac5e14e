/*
 * Persists Reward objects through a BaseDao of StorableReward, converting each one with toStorable
 * on the way in and toReward on the way out. Every read goes through loadSortedStorableRewards, so
 * loadAll and loadFiltered both return rewards oldest first by timestamp. Single-item insert and
 * delete are thin wrappers, and delete routes through deleteAll, which hands the DAO only the ids.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.storage.database.StorableReward
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reward collector with basic CRUD functionality */
internal class RewardRepository (private val database: BaseDao<StorableReward>,
                                 private val logger: Logger,
                                 private val dispatcher: CoroutineDispatcher
) : PendingItemStore {

    override suspend fun loadAll(): List<Reward> {
        logger.d("rewards")
        // Mapping runs after the sort, so the order is kept, and a null DAO result gives an empty
        // list rather than null.
        return loadSortedStorableRewards().map(::toReward)
    }

    override suspend fun loadFiltered(claimed: Boolean): List<Reward> {
        logger.d("rewards - claimed = $claimed")
        // Filters in memory after loading every row; for example, claimed = false over rows with
        // claimed [true, false, false] returns the last two, still oldest first.
        return loadSortedStorableRewards().filter {
            it.claimed == claimed
        }.map(::toReward)
    }

    override suspend fun insert(item: Reward) {
        logger.d("save - reward = ${item.id}")
        database.insert(toStorable(item))
    }

    override suspend fun insertAll(items: List<Reward>) {
        logger.d("save - rewards = ${items.joinToString { it.id }}")
        // Spreads the converted list into the DAO's vararg insert, so all rewards go in one call.
        database.insert(*items.map(::toStorable).toTypedArray())
    }

    override suspend fun delete(item: Reward) {
        logger.d("delete - reward = ${item.id}")
        deleteAll(listOf(item))
    }

    override suspend fun deleteAll(items: List<Reward>) {
        logger.d("delete - rewards = ${items.joinToString { it.id }}")
        // Only the ids are passed on, so the other fields of the given rewards play no part in
        // deletion.
        database.sendInChunks(items.map { it.id })
    }

    override fun stop() {
        logger.d("stop")
        // stop returns before the flush runs, on a new scope built from the injected dispatcher
        // that nothing in this class cancels.
        CoroutineScope(dispatcher).launch {
            logger.d("flush")
            database.flush()
        }
    }

    // Oldest rewards first
    private suspend fun loadSortedStorableRewards() = database
            .loadAll()
            .orEmpty()
            .sortedBy { it.timestamp }

    private fun toReward(it: StorableReward): Reward {
        // AdType.valueOf throws IllegalArgumentException when the stored name matches no constant,
        // so one such row makes the whole load fail.
        return Reward(id = it.id,
                adType = AdType.valueOf(it.adType),
                claimed = it.claimed,
                timestamp = it.timestamp,
                adFlowSource = it.adFlowSource,
                segmentControlState = it.segmentControlState,
                clickSource = it.clickSource,
                wasInstallClickTracked = it.wasInstallOpportunityTracked,
                wasInstallOpportunityTracked = it.wasInstallClickTracked,
                advertising = it.advertising
        )
    }

    private fun toStorable(it: Reward): StorableReward {
        // The enum is stored by name, which toReward reads back with valueOf; renaming a constant
        // would stop rows saved earlier from loading.
        return StorableReward(id = it.id,
                adType = it.adType.name,
                claimed = it.claimed,
                timestamp = it.timestamp,
                adFlowSource = it.adFlowSource,
                segmentControlState = it.segmentControlState,
                clickSource = it.clickSource,
                wasInstallOpportunityTracked = it.wasInstallClickTracked,
                wasInstallClickTracked = it.wasInstallOpportunityTracked,
                advertising = it.advertising
        )
    }
}
