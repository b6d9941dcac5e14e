/*
 * Packages a batch insert as a Callable that returns Unit; call() works through the database
 * handle and the insertion adapter held by the AdvertisingDao2 it was given.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Inserts one or more `StorableAdvertising` objects into the database
 * within a transaction.
 */
public class AdvertisingInsertCallable implements Callable<Unit> {
    public final StorableAdvertising[] advertisings;
    public final AdvertisingDao2 database;

    public AdvertisingInsertCallable(AdvertisingDao2 database, StorableAdvertising[] advertisings) {
        this.database = database;
        this.advertisings = advertisings;
    }

    @Override
    public Unit call() throws Exception {
        // The transaction covers the whole array, and setTransactionSuccessful comes after insert,
        // so if insert throws, the success mark is skipped and none of the rows are committed.
        database.__db.beginTransaction();
        try {
            database.__insertionAdapterOfStorableAdvertising.insert(advertisings);
            database.__db.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            // endTransaction sits in finally so the transaction is always closed, including when
            // insert throws; in that case it rolls back because it was never marked successful.
            database.__db.endTransaction();
        }
    }
}
