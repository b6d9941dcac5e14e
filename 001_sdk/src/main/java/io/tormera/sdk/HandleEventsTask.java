/*
 * Callable that runs the owner's event handler over a batch of stored analytic events inside one
 * database transaction and returns the count handleMultiple reports.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

import java.util.concurrent.Callable;

public class HandleEventsTask implements Callable {
   public final StorableAnalyticEvent[] events;
   public final AdvertisingDaoImpl owner;

   public HandleEventsTask(AdvertisingDaoImpl owner, StorableAnalyticEvent[] events) {
      this.owner = owner;
      this.events = events;
   }

   @Override
   public Object call() throws Exception {
      this.owner.database.beginTransaction();

      int handledCount;
      try {
         handledCount = this.owner.eventHandler.handleMultiple(this.events);
         // The transaction is marked successful only after handleMultiple returns. If it throws,
         // endTransaction still runs without that mark, and the exception propagates.
         this.owner.database.setTransactionSuccessful();
      } finally {
         this.owner.database.endTransaction();
      }

      return handledCount;
   }
}
