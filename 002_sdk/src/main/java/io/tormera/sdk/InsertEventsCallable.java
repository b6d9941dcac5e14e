/*
 * Inserts an array of events through AnalyticEventDaoImpl's insert-or-replace adapter within one
 * transaction; AnalyticEventDaoImpl.insert passes it to CoroutinesRoom.execute.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

import java.util.concurrent.Callable;

import kotlin.Unit;

public class InsertEventsCallable implements Callable<Unit> {
    public final StorableAnalyticEvent[] events;
    public final AnalyticEventDaoImpl dao;

    public InsertEventsCallable(AnalyticEventDaoImpl dao, StorableAnalyticEvent[] events) {
        this.dao = dao;
        this.events = events;
    }

    @Override
    public Unit call() throws Exception {
        this.dao.database.beginTransaction();
        try {
            this.dao.insertionAdapter.insert(this.events);
            // This runs only after every row is inserted. If any insert throws, endTransaction
            // rolls back all of them.
            this.dao.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            this.dao.database.endTransaction();
        }
    }
}
