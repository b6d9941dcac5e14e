/*
 * Callable that inserts a batch of stored analytic events through the owner's insert adapter
 * inside one database transaction and returns Unit.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

import java.util.concurrent.Callable;

import kotlin.Unit;

public class InsertEventsTask implements Callable {
   public final StorableAnalyticEvent[] events;
   public final AdvertisingDaoImpl owner;

   public InsertEventsTask(AdvertisingDaoImpl owner, StorableAnalyticEvent[] events) {
      this.owner = owner;
      this.events = events;
   }

   @Override
   public Object call() throws Exception {
      this.owner.database.beginTransaction();

      Unit result;
      try {
         this.owner.insertAdapter.insert(this.events);
         this.owner.database.setTransactionSuccessful();
         // Unit is assigned only after insert succeeds. If insert throws, endTransaction still
         // runs without the success mark, and the exception propagates instead of a result.
         result = Unit.INSTANCE;
      } finally {
         this.owner.database.endTransaction();
      }

      return result;
   }
}
