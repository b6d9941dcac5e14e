/*
 * Room DAO for StorableAdvertisingEvent rows; it adds no members to the generic BaseDao.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.Dao;

import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent;

@Dao
@StabilityInferred(parameters = 0)
public abstract class AdvertisingEventDao extends BaseDao<StorableAdvertisingEvent> {
}
