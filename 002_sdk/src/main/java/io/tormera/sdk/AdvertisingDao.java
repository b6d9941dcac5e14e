/*
 * Room DAO for StorableAdvertising rows; it adds no members to the generic BaseDao.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.Dao;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

@Dao
@StabilityInferred(parameters = 0)
public abstract class AdvertisingDao extends BaseDao<StorableAdvertising> {
}
