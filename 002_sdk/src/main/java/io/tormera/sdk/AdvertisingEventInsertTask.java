/*
 * Callable that AdvertisingEventDaoImpl passes to Room for inserts, using the DAO's public
 * database and insertion adapter.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Inserts the given events inside a single transaction.
 */
public class AdvertisingEventInsertTask implements Callable {
   public final StorableAdvertisingEvent[] events;
   public final AdvertisingEventDaoImpl dao;

   public AdvertisingEventInsertTask(AdvertisingEventDaoImpl dao, StorableAdvertisingEvent[] events) {
      this.dao = dao;
      this.events = events;
   }

   @Override
   public Object call() throws Exception {
      dao.database.beginTransaction();
      try {
         dao.insertionAdapter.insert(events);
         // Reached only if every insert succeeds; otherwise endTransaction in finally rolls the
         // whole batch back.
         dao.database.setTransactionSuccessful();
         return Unit.INSTANCE;
      } finally {
         dao.database.endTransaction();
      }
   }
}
