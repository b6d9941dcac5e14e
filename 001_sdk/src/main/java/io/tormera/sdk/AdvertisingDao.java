package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.Dao;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

/**
 * Room data access object for stored advertising entries.
 */
@StabilityInferred(parameters = 0)
@Dao
public abstract class AdvertisingDao extends AdvertisingDatabase<StorableAdvertising> { }
