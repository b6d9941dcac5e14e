/*
 * Abstract DAO for StorableAnalyticEvent rows that takes its operations from BatchOperation;
 * AnalyticEventDaoImpl supplies the SQL.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.Dao;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

@StabilityInferred(parameters = 0)
@Dao
public abstract class AnalyticEventDao extends BatchOperation<StorableAnalyticEvent> {

}
