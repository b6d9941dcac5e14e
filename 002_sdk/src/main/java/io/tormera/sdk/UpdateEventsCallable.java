/*
 * Updates an array of events by id through AnalyticEventDaoImpl's update adapter within one
 * transaction, and returns how many rows changed.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

import java.util.concurrent.Callable;

public class UpdateEventsCallable implements Callable<Integer> {
    public final StorableAnalyticEvent[] events;
    public final AnalyticEventDaoImpl dao;

    public UpdateEventsCallable(AnalyticEventDaoImpl dao, StorableAnalyticEvent[] events) {
        this.dao = dao;
        this.events = events;
    }

    @Override
    public Integer call() throws Exception {
        this.dao.database.beginTransaction();
        try {
            // handleMultiple sums the rows affected, and an event whose id matches no row adds 0.
            // For example, three events with one unknown id give 2.
            Integer valueOf = Integer.valueOf(this.dao.updateAdapter.handleMultiple(this.events));
            this.dao.database.setTransactionSuccessful();
            return valueOf;
        } finally {
            this.dao.database.endTransaction();
        }
    }
}
