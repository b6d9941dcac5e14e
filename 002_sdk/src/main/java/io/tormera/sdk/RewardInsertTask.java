/*
 * Callable that inserts a StorableReward array through a RoomRewardDao's insertion adapter inside
 * a single transaction; RoomRewardDao.insert hands it to CoroutinesRoom.execute.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableReward;

import java.util.concurrent.Callable;

import kotlin.Unit;

public class RewardInsertTask implements Callable<Unit> {
    public final StorableReward[] rewards;
    public final RoomRewardDao dao;

    public RewardInsertTask(RoomRewardDao roomRewardDao, StorableReward[] rewards) {
        this.dao = roomRewardDao;
        this.rewards = rewards;
    }

    @Override
    public Unit call() throws Exception {
        this.dao.database.beginTransaction();
        try {
            this.dao.insertionAdapter.insert(this.rewards);
            // Reached only if insert returns, so a throwing insert leaves the transaction unmarked
            // and endTransaction rolls back every row.
            this.dao.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            this.dao.database.endTransaction();
        }
    }
}
