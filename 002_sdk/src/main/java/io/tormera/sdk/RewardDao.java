/*
 * Room @Dao base for StorableReward that takes its operations from BaseDao; RoomRewardDao
 * implements them.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.Dao;

import io.tormera.sdk.internal.storage.database.StorableReward;

@StabilityInferred(parameters = 0)
@Dao
public abstract class RewardDao extends BaseDao<StorableReward> {
}
