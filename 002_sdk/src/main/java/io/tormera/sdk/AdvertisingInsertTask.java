/*
 * Runs as a Callable using the owner DAO's database and insertion adapter, and returns Unit as its
 * result.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Inserts the given advertisings in a single transaction.
 */
public class AdvertisingInsertTask implements Callable {

    public final StorableAdvertising[] advertisings;
    public final StorableAdvertisingDaoImpl owner;

    public AdvertisingInsertTask(StorableAdvertisingDaoImpl dao, StorableAdvertising[] ads) {
        owner = dao;
        advertisings = ads;
    }

    @Override
    public Object call() throws Exception {
        owner.database.beginTransaction();
        try {
            owner.insertionAdapter.insert(advertisings);
            owner.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            owner.database.endTransaction();
        }
    }
}
