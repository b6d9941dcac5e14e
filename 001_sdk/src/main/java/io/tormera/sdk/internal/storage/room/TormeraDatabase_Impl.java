/*
 * Builds and maintains the SQLite database behind two Room DAOs: one table of stored
 * advertisements and one of queued analytic events. createOpenHelper wires a RoomOpenHelper
 * delegate that creates, drops, validates and opens the schema, and the opened connection is
 * handed to the invalidation tracker, which watches both tables. clearAllTables empties both
 * tables in one transaction and then checkpoints and compacts the file. The DAO getters each
 * lazily build one instance shared by all callers, guarded by double-checked locking on this
 * object.
 */
package io.tormera.sdk.internal.storage.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.tormera.sdk.AdvertisingDao;
import io.tormera.sdk.AdvertisingDaoImpl;
import io.tormera.sdk.AnalyticsDao;
import io.tormera.sdk.AnalyticsDaoImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TormeraDatabase_Impl extends TormeraDatabase {
   /**
    * Filled lazily by getAnalyticsDao; volatile so a thread that sees a non-null value on the
    * unlocked fast path also sees the fully built DAO.
    */
   public volatile AnalyticsDao analyticsDao;
   /**
    * Same lazy, volatile pattern as analyticsDao, filled by getAdvertisingDao.
    */
   public volatile AdvertisingDao advertisingDao;

   /**
    * Room calls this while building the database; the returned helper opens the file named in the
    * configuration and routes create, upgrade and open events through the delegate below.
    */
   public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // The delegate carries schema version 10, which RoomOpenHelper compares with the file's
      // stored version to decide between creating, migrating or destructively recreating.
      RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
         public void createAllTables(SupportSQLiteDatabase database) {
            // StorableAdvertising is keyed by a text id; only id, type, contentType, duration,
            // isOutdated and shouldSurface are NOT NULL, and every other column may hold null.
            // Boolean values are stored in INTEGER columns, and IF NOT EXISTS leaves an existing
            // table untouched.
            database.execSQL("CREATE TABLE IF NOT EXISTS `StorableAdvertising` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `contentType` TEXT NOT NULL, `duration` INTEGER NOT NULL, `campaignId` TEXT, `isOutdated` INTEGER NOT NULL, `shouldSurface` INTEGER NOT NULL, `htmlOverlayUrl` TEXT, `sourcehigh` TEXT, `sourcemid` TEXT, `sourcelow` TEXT, `configcpi` REAL, `configaudioMuted` INTEGER, `configskipcountdown` INTEGER, `configskipdelay` INTEGER, `configpromptplayback` INTEGER, `configpromptdismiss` INTEGER, `auctionbidCpi` REAL, `auctionbidCpm` INTEGER, `auctionplatform` TEXT, `inAppPurchaseproductId` TEXT, `inAppPurchasetype` TEXT, `inAppPurchaseiconUrl` TEXT, `inAppPurchasestate` TEXT, `inAppPurchasename` TEXT, `inAppPurchasedescription` TEXT, `inAppPurchaseoffers` TEXT, `inAppPurchaseerrorCode` INTEGER, `inAppPurchaseerrorMessage` TEXT, `inAppPurchasewebShopUrl` TEXT, `inAppPurchasegameProductId` TEXT, `inAppPurchaseexternalId` TEXT, `inAppPurchaseproductName` TEXT, `inAppPurchaseproductDescription` TEXT, `assetisMissing` INTEGER, `assetcontentPath` TEXT, `assetassetPath` TEXT, `htmlOverlayisMissing` INTEGER, `htmlOverlaycontentPath` TEXT, `htmlOverlayassetPath` TEXT, PRIMARY KEY(`id`))");
            // Every analytic event column is NOT NULL, with id as the text primary key.
            database.execSQL("CREATE TABLE IF NOT EXISTS `StorableAnalyticEvent` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `cookieId` TEXT NOT NULL, `payload` TEXT NOT NULL, `priority` TEXT NOT NULL, PRIMARY KEY(`id`))");
            // The master table keeps the schema identity hash that RoomOpenHelper reads on later
            // opens; the string written here must equal the identity hash passed to the
            // RoomOpenHelper constructor, or the file is treated as a different schema.
            database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f8375dbfbb70da49e8ed1b838f1a118b')");
         }

         // Used on destructive migration: both tables are dropped and every registered callback is
         // told through onDestructiveMigration, after which createAllTables rebuilds them.
         public void dropAllTables(SupportSQLiteDatabase database) {
            database.execSQL("DROP TABLE IF EXISTS `StorableAdvertising`");
            database.execSQL("DROP TABLE IF EXISTS `StorableAnalyticEvent`");
            // mCallbacks may be null when no callbacks were registered, so each loop in this
            // delegate checks for null before iterating.
            List callbacks = TormeraDatabase_Impl.this.mCallbacks;
            if (callbacks != null) {
               Iterator iterator = TormeraDatabase_Impl.this.mCallbacks.iterator();

               while(iterator.hasNext()) {
                  RoomDatabase.Callback callback = (RoomDatabase.Callback)iterator.next();
                  callback.onDestructiveMigration(database);
               }
            }

         }

         // Runs after createAllTables on a brand-new file, forwarding the event to each registered
         // callback.
         public void onCreate(SupportSQLiteDatabase database) {
            List callbacks = TormeraDatabase_Impl.this.mCallbacks;
            if (callbacks != null) {
               Iterator iterator = TormeraDatabase_Impl.this.mCallbacks.iterator();

               while(iterator.hasNext()) {
                  RoomDatabase.Callback callback = (RoomDatabase.Callback)iterator.next();
                  callback.onCreate(database);
               }
            }

         }

         // Order matters: mDatabase is stored and the invalidation tracker initialised on this
         // connection before user callbacks run, so a callback that queries or observes tables
         // already has a working database.
         public void onOpen(SupportSQLiteDatabase database) {
            TormeraDatabase_Impl.this.mDatabase = database;
            TormeraDatabase_Impl.this.internalInitInvalidationTracker(database);
            List callbacks = TormeraDatabase_Impl.this.mCallbacks;
            if (callbacks != null) {
               Iterator iterator = TormeraDatabase_Impl.this.mCallbacks.iterator();

               while(iterator.hasNext()) {
                  RoomDatabase.Callback callback = (RoomDatabase.Callback)iterator.next();
                  callback.onOpen(database);
               }
            }

         }

         // Before any migration, FTS sync triggers are dropped; this schema declares no FTS
         // tables, so there is normally nothing to remove.
         public void onPreMigrate(SupportSQLiteDatabase db) {
            DBUtil.dropFtsSyncTriggers(db);
         }

         // Nothing runs after a migration for this schema.
         public void onPostMigrate(SupportSQLiteDatabase db) {
         }

         // Checks the live file against the expected schema table by table; the first mismatch
         // returns a failed result whose message prints the expected and found table descriptions,
         // and Room treats a false result as a failed open.
         public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
            HashMap _columnsStorableAdvertising = new HashMap(40);
            // Column arguments are name, SQL type, NOT NULL flag, position in the primary key (1
            // for id, 0 for columns outside the key), default value (none) and where the
            // definition came from.
            _columnsStorableAdvertising.put("id", new TableInfo.Column("id", "TEXT", true, 1, (String)null, 1));
            _columnsStorableAdvertising.put("type", new TableInfo.Column("type", "TEXT", true, 0, (String)null, 1));
            _columnsStorableAdvertising.put("contentType", new TableInfo.Column("contentType", "TEXT", true, 0, (String)null, 1));
            _columnsStorableAdvertising.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, (String)null, 1));
            _columnsStorableAdvertising.put("campaignId", new TableInfo.Column("campaignId", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("isOutdated", new TableInfo.Column("isOutdated", "INTEGER", true, 0, (String)null, 1));
            _columnsStorableAdvertising.put("shouldSurface", new TableInfo.Column("shouldSurface", "INTEGER", true, 0, (String)null, 1));
            _columnsStorableAdvertising.put("htmlOverlayUrl", new TableInfo.Column("htmlOverlayUrl", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("sourcehigh", new TableInfo.Column("sourcehigh", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("sourcemid", new TableInfo.Column("sourcemid", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("sourcelow", new TableInfo.Column("sourcelow", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("configcpi", new TableInfo.Column("configcpi", "REAL", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("configaudioMuted", new TableInfo.Column("configaudioMuted", "INTEGER", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("configskipcountdown", new TableInfo.Column("configskipcountdown", "INTEGER", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("configskipdelay", new TableInfo.Column("configskipdelay", "INTEGER", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("configpromptplayback", new TableInfo.Column("configpromptplayback", "INTEGER", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("configpromptdismiss", new TableInfo.Column("configpromptdismiss", "INTEGER", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("auctionbidCpi", new TableInfo.Column("auctionbidCpi", "REAL", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("auctionbidCpm", new TableInfo.Column("auctionbidCpm", "INTEGER", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("auctionplatform", new TableInfo.Column("auctionplatform", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchaseproductId", new TableInfo.Column("inAppPurchaseproductId", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchasetype", new TableInfo.Column("inAppPurchasetype", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchaseiconUrl", new TableInfo.Column("inAppPurchaseiconUrl", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchasestate", new TableInfo.Column("inAppPurchasestate", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchasename", new TableInfo.Column("inAppPurchasename", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchasedescription", new TableInfo.Column("inAppPurchasedescription", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchaseoffers", new TableInfo.Column("inAppPurchaseoffers", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchaseerrorCode", new TableInfo.Column("inAppPurchaseerrorCode", "INTEGER", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchaseerrorMessage", new TableInfo.Column("inAppPurchaseerrorMessage", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchasewebShopUrl", new TableInfo.Column("inAppPurchasewebShopUrl", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchasegameProductId", new TableInfo.Column("inAppPurchasegameProductId", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchaseexternalId", new TableInfo.Column("inAppPurchaseexternalId", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchaseproductName", new TableInfo.Column("inAppPurchaseproductName", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("inAppPurchaseproductDescription", new TableInfo.Column("inAppPurchaseproductDescription", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("assetisMissing", new TableInfo.Column("assetisMissing", "INTEGER", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("assetcontentPath", new TableInfo.Column("assetcontentPath", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("assetassetPath", new TableInfo.Column("assetassetPath", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("htmlOverlayisMissing", new TableInfo.Column("htmlOverlayisMissing", "INTEGER", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("htmlOverlaycontentPath", new TableInfo.Column("htmlOverlaycontentPath", "TEXT", false, 0, (String)null, 1));
            _columnsStorableAdvertising.put("htmlOverlayassetPath", new TableInfo.Column("htmlOverlayassetPath", "TEXT", false, 0, (String)null, 1));
            // This table declares no foreign keys and no indices, so both expected sets are empty.
            HashSet _foreignKeysStorableAdvertising = new HashSet(0);
            HashSet _indicesStorableAdvertising = new HashSet(0);
            TableInfo _infoStorableAdvertising = new TableInfo("StorableAdvertising", _columnsStorableAdvertising, _foreignKeysStorableAdvertising, _indicesStorableAdvertising);
            // TableInfo.read describes the table as it actually exists in the file; a missing
            // table yields no columns and so fails the equality test.
            TableInfo _existingStorableAdvertising = TableInfo.read(db, "StorableAdvertising");
            // Returning here skips the StorableAnalyticEvent check, so only the first failing
            // table appears in the message.
            if (!_infoStorableAdvertising.equals(_existingStorableAdvertising)) {
               return new RoomOpenHelper.ValidationResult(false, "StorableAdvertising(io.tormera.sdk.internal.storage.database.StorableAdvertising).\n Expected:\n" + _infoStorableAdvertising + "\n" + " Found:\n" + _existingStorableAdvertising);
            } else {
               HashMap _columnsStorableAnalyticEvent = new HashMap(7);
               _columnsStorableAnalyticEvent.put("id", new TableInfo.Column("id", "TEXT", true, 1, (String)null, 1));
               _columnsStorableAnalyticEvent.put("name", new TableInfo.Column("name", "TEXT", true, 0, (String)null, 1));
               _columnsStorableAnalyticEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, (String)null, 1));
               _columnsStorableAnalyticEvent.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, (String)null, 1));
               _columnsStorableAnalyticEvent.put("cookieId", new TableInfo.Column("cookieId", "TEXT", true, 0, (String)null, 1));
               _columnsStorableAnalyticEvent.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, (String)null, 1));
               _columnsStorableAnalyticEvent.put("priority", new TableInfo.Column("priority", "TEXT", true, 0, (String)null, 1));
               HashSet _foreignKeysStorableAnalyticEvent = new HashSet(0);
               HashSet _indicesStorableAnalyticEvent = new HashSet(0);
               TableInfo _infoStorableAnalyticEvent = new TableInfo("StorableAnalyticEvent", _columnsStorableAnalyticEvent, _foreignKeysStorableAnalyticEvent, _indicesStorableAnalyticEvent);
               TableInfo _existingStorableAnalyticEvent = TableInfo.read(db, "StorableAnalyticEvent");
               // Success is reported only when both tables match, and a valid result carries a
               // null message.
               return !_infoStorableAnalyticEvent.equals(_existingStorableAnalyticEvent) ? new RoomOpenHelper.ValidationResult(false, "StorableAnalyticEvent(io.tormera.sdk.internal.storage.database.StorableAnalyticEvent).\n Expected:\n" + _infoStorableAnalyticEvent + "\n" + " Found:\n" + _existingStorableAnalyticEvent) : new RoomOpenHelper.ValidationResult(true, (String)null);
            }
         }
      }, "f8375dbfbb70da49e8ed1b838f1a118b", "c8fa303e10a7b530efa336d7bcfd39ef");
      // The platform open helper gets the database name from the Room configuration and this
      // RoomOpenHelper as its lifecycle callback; a null name gives an in-memory database.
      SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
              .name(configuration.name).callback(openHelper).build();
      return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
   }

   /**
    * No shadow tables and no views exist, so both maps are empty and the tracker watches only the
    * two real tables, notifying Room observers when they change.
    */
   public InvalidationTracker createInvalidationTracker() {
      HashMap _shadowTablesMap = new HashMap(0);
      HashMap _viewTables = new HashMap(0);
      return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[]{"StorableAdvertising", "StorableAnalyticEvent"});
   }

   public void clearAllTables() {
      // Throws when called on the main thread unless main-thread queries were allowed in the
      // configuration.
      super.assertNotMainThread();
      SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      try {
         // Both deletes share one transaction, so either both tables are emptied or, on failure,
         // neither is.
         super.beginTransaction();
         _db.execSQL("DELETE FROM `StorableAdvertising`");
         _db.execSQL("DELETE FROM `StorableAnalyticEvent`");
         super.setTransactionSuccessful();
      } finally {
         // This cleanup runs even if a delete throws: the transaction is ended (rolled back if not
         // marked successful), then a full WAL checkpoint flushes the log into the main file.
         super.endTransaction();
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
         // SQLite refuses VACUUM inside a transaction, so compaction runs only when no outer
         // transaction is still open on this connection.
         if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
         }
      }
   }

   /**
    * Neither DAO needs a type converter, so each maps to an empty list.
    */
   public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      HashMap _typeConvertersMap = new HashMap();
      _typeConvertersMap.put(AnalyticsDao.class, Collections.emptyList());
      _typeConvertersMap.put(AdvertisingDao.class, Collections.emptyList());
      return (Map)_typeConvertersMap;
   }

   /**
    * No auto-migration specs are declared, so the set is empty.
    */
   public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
      HashSet _autoMigrationSpecsSet = new HashSet();
      return (Set)_autoMigrationSpecsSet;
   }

   /**
    * Returns an empty list, so no automatic migration is supplied for any version step.
    */
   public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
      return Arrays.asList(new Migration[0]);
   }

   /**
    * Double-checked locking: the unlocked read serves the common case, and the re-check inside
    * synchronized(this) ensures only one AdvertisingDaoImpl is created even if threads race on
    * first access.
    */
   @Override
   public AdvertisingDao getAdvertisingDao() {
      if (this.advertisingDao != null) {
         return this.advertisingDao;
      }
      AdvertisingDao dao;
      synchronized (this) {
         if (this.advertisingDao == null) {
            this.advertisingDao = new AdvertisingDaoImpl(this);
         }
         dao = this.advertisingDao;
      }
      return dao;
   }

   /**
    * Same pattern as getAdvertisingDao, building a single AnalyticsDaoImpl bound to this database.
    */
   @Override
   public AnalyticsDao getAnalyticsDao() {
      if (this.analyticsDao != null) {
         return this.analyticsDao;
      }
      AnalyticsDao dao;
      synchronized (this) {
         if (this.analyticsDao == null) {
            this.analyticsDao = new AnalyticsDaoImpl(this);
         }
         dao = this.analyticsDao;
      }
      return dao;
   }
}
