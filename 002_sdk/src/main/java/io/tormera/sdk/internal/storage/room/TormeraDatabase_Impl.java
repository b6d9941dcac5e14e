/*
 * Defines the four-table SQLite schema behind the database class and wires it into the open
 * helper. On first creation, createAllTables builds the tables and writes an identity hash into
 * room_master_table; RoomOpenHelper compares that stored hash with the one passed to its
 * constructor on later opens. onValidateSchema rebuilds each table's expected structure and
 * compares it with the live one, and onOpen records the handle and starts invalidation tracking
 * before any user callback runs. createInvalidationTracker names the same four tables, and
 * clearAllTables empties them in one transaction. The DAO accessors each build their DAO lazily,
 * once, and pass this instance as the database it works through.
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
import io.tormera.sdk.AdvertisingEventDao;
import io.tormera.sdk.AdvertisingEventDaoImpl;
import io.tormera.sdk.AnalyticEventDao;
import io.tormera.sdk.AnalyticEventDaoImpl;
import io.tormera.sdk.RewardDao;
import io.tormera.sdk.RoomRewardDao;
import io.tormera.sdk.StorableAdvertisingDaoImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TormeraDatabase_Impl extends TormeraDatabase {
  /**
   * Cached DAO, null until advertisingDao first runs. It is volatile so that a thread reading a
   * non-null value outside the lock sees a fully constructed object.
   */
  public volatile AdvertisingDao _storableAdvertisingDao;

  /**
   * Cached DAO filled on the first advertisingEventDao call. It follows the same volatile and lazy
   * rules as the field above.
   */
  public volatile AdvertisingEventDao _storableAdvertisingEventDao;

  /**
   * Cached DAO filled on the first analyticEventDao call, under the same locking scheme.
   */
  public volatile AnalyticEventDao _storableAnalyticEventDao;

  /**
   * Cached DAO filled on the first rewardDao call, under the same locking scheme.
   */
  public volatile RewardDao _storableRewardDao;

  /**
   * Builds the helper in two layers. A RoomOpenHelper callback carries the delegate below plus two
   * hash strings, and config's own factory wraps that callback into the concrete
   * SupportSQLiteOpenHelper. The first hash string after the delegate is the same value
   * createAllTables inserts into room_master_table, so the two must always change together.
   */
  @Override
  @NonNull
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 10 is the schema version. Raising it means an upgrade from 9 needs a registered migration
    // or destructive fallback. getAutoMigrations below supplies none.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      // Runs when the database file is first created. Each statement uses IF NOT EXISTS, so
      // repeating it against tables that already exist does not fail.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Of these 53 columns, only id, type, contentType, duration, isOutdated and shouldSurface
        // are NOT NULL; every other column accepts null. id is the only key, and no index or
        // foreign key is declared, which matches the empty sets used during validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableAdvertising` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `contentType` TEXT NOT NULL, `duration` INTEGER NOT NULL, `campaignId` TEXT, `isOutdated` INTEGER NOT NULL, `shouldSurface` INTEGER NOT NULL, `sourcehigh` TEXT, `sourcemid` TEXT, `sourcelow` TEXT, `trackerimpression` TEXT, `trackerrewardClick` TEXT, `trackerrewardImpression` TEXT, `trackerskip` TEXT, `trackeradReward` TEXT, `trackervideoStart` TEXT, `trackervideo1stQuartile` TEXT, `trackervideoMidpoint` TEXT, `trackervideo3rdQuartile` TEXT, `trackervideoEnd` TEXT, `configcpi` REAL, `configaudioMuted` INTEGER, `configskipcountdown` INTEGER, `configskipdelay` INTEGER, `configpromptplayback` INTEGER, `configpromptdismiss` INTEGER, `auctionbidCpi` REAL, `auctionbidCpm` INTEGER, `auctionplatform` TEXT, `targetAppstoreId` TEXT, `targetAppiconUrl` TEXT, `targetAppstoreName` TEXT, `inAppPurchaseproductId` TEXT, `inAppPurchasetype` TEXT, `inAppPurchaseiconUrl` TEXT, `inAppPurchasestate` TEXT, `inAppPurchasename` TEXT, `inAppPurchasedescription` TEXT, `inAppPurchaseoffers` TEXT, `inAppPurchaseerrorCode` INTEGER, `inAppPurchaseerrorMessage` TEXT, `inAppPurchasewebShopUrl` TEXT, `inAppPurchasegameProductId` TEXT, `inAppPurchaseexternalId` TEXT, `inAppPurchaseproductName` TEXT, `inAppPurchaseproductDescription` TEXT, `assetisMissing` INTEGER, `assetcontentPath` TEXT, `assetassetPath` TEXT, `htmlOverlayUrl` TEXT, `htmlOverlayisMissing` INTEGER, `htmlOverlaycontentPath` TEXT, `htmlOverlayassetPath` TEXT, PRIMARY KEY(`id`))");
        // All eight columns are NOT NULL. Inserting a row with any missing value fails at the
        // SQLite level, not just in the DAO.
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableAdvertisingEvent` (`id` TEXT NOT NULL, `adId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `tracker` TEXT NOT NULL, `payload` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `cookieId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Seven NOT NULL columns with id as the key. priority is stored as TEXT, not as a number.
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableAnalyticEvent` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `cookieId` TEXT NOT NULL, `payload` TEXT NOT NULL, `priority` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // segmentControlState and installClickSource are the only nullable columns here. The
        // boolean-like fields are INTEGER NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableReward` (`id` TEXT NOT NULL, `adType` TEXT NOT NULL, `claimed` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `adFlowSource` TEXT NOT NULL, `segmentControlState` TEXT, `installClickSource` TEXT, `wasInstallOpportunityTracked` INTEGER NOT NULL, `wasInstallClickTracked` INTEGER NOT NULL, `advertising` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table is not one of the entity tables. It is not dropped by dropAllTables,
        // emptied by clearAllTables or listed in the invalidation tracker.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row uses the fixed id 42. INSERT OR REPLACE keeps exactly one identity row even if
        // this runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '82757ef9f6f8c039c3fb52a3ec1bfd7e')");
      }

      // Used when a schema change is handled by wiping the data. Only the four entity tables are
      // dropped, after which each registered callback is told through onDestructiveMigration.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `StorableAdvertising`");
        db.execSQL("DROP TABLE IF EXISTS `StorableAdvertisingEvent`");
        db.execSQL("DROP TABLE IF EXISTS `StorableAnalyticEvent`");
        db.execSQL("DROP TABLE IF EXISTS `StorableReward`");
        // mCallbacks stays null when no callbacks were registered, so the loop is skipped in that
        // case. The size is read once, before the loop begins.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Only forwards to registered callbacks. The tables already exist by the time this runs, so
      // callbacks can insert seed rows.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // The order matters here. The handle is stored and invalidation tracking is installed on
      // this connection before any callback receives the database.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Removes the FTS content-sync triggers before migrations run. onPostMigrate below does
      // nothing, and no FTS table appears anywhere in this schema.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the tables one at a time in a fixed order and stops at the first mismatch. A false
      // result carries a message naming the table and printing its expected and found structure,
      // and RoomOpenHelper turns that into an exception while opening.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each column entry gives its name, SQL type, NOT NULL flag and primary-key position.
        // Position 1 means the first key column and 0 means not part of the key. These must agree
        // with the CREATE TABLE text above, or a freshly created database fails its own check. For
        // example, id is TEXT, true, 1 here and `id` TEXT NOT NULL with PRIMARY KEY(`id`) there.
        // The map is sized for its 53 columns.
        final HashMap<String, TableInfo.Column> _columnsStorableAdvertising = new HashMap<String, TableInfo.Column>(53);
        _columnsStorableAdvertising.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("contentType", new TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("campaignId", new TableInfo.Column("campaignId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("isOutdated", new TableInfo.Column("isOutdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("shouldSurface", new TableInfo.Column("shouldSurface", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("sourcehigh", new TableInfo.Column("sourcehigh", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("sourcemid", new TableInfo.Column("sourcemid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("sourcelow", new TableInfo.Column("sourcelow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackerimpression", new TableInfo.Column("trackerimpression", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackerrewardClick", new TableInfo.Column("trackerrewardClick", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackerrewardImpression", new TableInfo.Column("trackerrewardImpression", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackerskip", new TableInfo.Column("trackerskip", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackeradReward", new TableInfo.Column("trackeradReward", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackervideoStart", new TableInfo.Column("trackervideoStart", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackervideo1stQuartile", new TableInfo.Column("trackervideo1stQuartile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackervideoMidpoint", new TableInfo.Column("trackervideoMidpoint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackervideo3rdQuartile", new TableInfo.Column("trackervideo3rdQuartile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackervideoEnd", new TableInfo.Column("trackervideoEnd", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configcpi", new TableInfo.Column("configcpi", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configaudioMuted", new TableInfo.Column("configaudioMuted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configskipcountdown", new TableInfo.Column("configskipcountdown", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configskipdelay", new TableInfo.Column("configskipdelay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configpromptplayback", new TableInfo.Column("configpromptplayback", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configpromptdismiss", new TableInfo.Column("configpromptdismiss", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("auctionbidCpi", new TableInfo.Column("auctionbidCpi", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("auctionbidCpm", new TableInfo.Column("auctionbidCpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("auctionplatform", new TableInfo.Column("auctionplatform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("targetAppstoreId", new TableInfo.Column("targetAppstoreId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("targetAppiconUrl", new TableInfo.Column("targetAppiconUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("targetAppstoreName", new TableInfo.Column("targetAppstoreName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseproductId", new TableInfo.Column("inAppPurchaseproductId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasetype", new TableInfo.Column("inAppPurchasetype", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseiconUrl", new TableInfo.Column("inAppPurchaseiconUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasestate", new TableInfo.Column("inAppPurchasestate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasename", new TableInfo.Column("inAppPurchasename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasedescription", new TableInfo.Column("inAppPurchasedescription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseoffers", new TableInfo.Column("inAppPurchaseoffers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseerrorCode", new TableInfo.Column("inAppPurchaseerrorCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseerrorMessage", new TableInfo.Column("inAppPurchaseerrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasewebShopUrl", new TableInfo.Column("inAppPurchasewebShopUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasegameProductId", new TableInfo.Column("inAppPurchasegameProductId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseexternalId", new TableInfo.Column("inAppPurchaseexternalId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseproductName", new TableInfo.Column("inAppPurchaseproductName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseproductDescription", new TableInfo.Column("inAppPurchaseproductDescription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("assetisMissing", new TableInfo.Column("assetisMissing", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("assetcontentPath", new TableInfo.Column("assetcontentPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("assetassetPath", new TableInfo.Column("assetassetPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("htmlOverlayUrl", new TableInfo.Column("htmlOverlayUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("htmlOverlayisMissing", new TableInfo.Column("htmlOverlayisMissing", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("htmlOverlaycontentPath", new TableInfo.Column("htmlOverlaycontentPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("htmlOverlayassetPath", new TableInfo.Column("htmlOverlayassetPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected table carries empty foreign-key and index sets, so those are compared along
        // with the columns. An existing table that has an extra index or foreign key therefore
        // fails the check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorableAdvertising = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorableAdvertising = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorableAdvertising = new TableInfo("StorableAdvertising", _columnsStorableAdvertising, _foreignKeysStorableAdvertising, _indicesStorableAdvertising);
        // Reads what the live database actually holds for this table name, through SQLite table
        // metadata.
        final TableInfo _existingStorableAdvertising = TableInfo.read(db, "StorableAdvertising");
        // Compares the expected structure with the existing one. For example, if the live table
        // lacks htmlOverlayassetPath, or stores duration as nullable, the column maps differ and
        // validation fails here.
        if (!_infoStorableAdvertising.equals(_existingStorableAdvertising)) {
          return new RoomOpenHelper.ValidationResult(false, "StorableAdvertising(io.tormera.sdk.internal.storage.database.StorableAdvertising).\n"
                  + " Expected:\n" + _infoStorableAdvertising + "\n"
                  + " Found:\n" + _existingStorableAdvertising);
        }
        // Sized for 8 columns; all of them are required, and id is key position 1.
        final HashMap<String, TableInfo.Column> _columnsStorableAdvertisingEvent = new HashMap<String, TableInfo.Column>(8);
        _columnsStorableAdvertisingEvent.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("adId", new TableInfo.Column("adId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("eventType", new TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("tracker", new TableInfo.Column("tracker", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("cookieId", new TableInfo.Column("cookieId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorableAdvertisingEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorableAdvertisingEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorableAdvertisingEvent = new TableInfo("StorableAdvertisingEvent", _columnsStorableAdvertisingEvent, _foreignKeysStorableAdvertisingEvent, _indicesStorableAdvertisingEvent);
        final TableInfo _existingStorableAdvertisingEvent = TableInfo.read(db, "StorableAdvertisingEvent");
        if (!_infoStorableAdvertisingEvent.equals(_existingStorableAdvertisingEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "StorableAdvertisingEvent(io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent).\n"
                  + " Expected:\n" + _infoStorableAdvertisingEvent + "\n"
                  + " Found:\n" + _existingStorableAdvertisingEvent);
        }
        // Sized for 7 columns, all of them NOT NULL, matching the CREATE TABLE text for
        // StorableAnalyticEvent.
        final HashMap<String, TableInfo.Column> _columnsStorableAnalyticEvent = new HashMap<String, TableInfo.Column>(7);
        _columnsStorableAnalyticEvent.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("cookieId", new TableInfo.Column("cookieId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("priority", new TableInfo.Column("priority", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorableAnalyticEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorableAnalyticEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorableAnalyticEvent = new TableInfo("StorableAnalyticEvent", _columnsStorableAnalyticEvent, _foreignKeysStorableAnalyticEvent, _indicesStorableAnalyticEvent);
        final TableInfo _existingStorableAnalyticEvent = TableInfo.read(db, "StorableAnalyticEvent");
        if (!_infoStorableAnalyticEvent.equals(_existingStorableAnalyticEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "StorableAnalyticEvent(io.tormera.sdk.internal.storage.database.StorableAnalyticEvent).\n"
                  + " Expected:\n" + _infoStorableAnalyticEvent + "\n"
                  + " Found:\n" + _existingStorableAnalyticEvent);
        }
        // Sized for 10 columns. Only segmentControlState and installClickSource are nullable,
        // exactly as in the CREATE TABLE text.
        final HashMap<String, TableInfo.Column> _columnsStorableReward = new HashMap<String, TableInfo.Column>(10);
        _columnsStorableReward.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("adType", new TableInfo.Column("adType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("claimed", new TableInfo.Column("claimed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("adFlowSource", new TableInfo.Column("adFlowSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("segmentControlState", new TableInfo.Column("segmentControlState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("installClickSource", new TableInfo.Column("installClickSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("wasInstallOpportunityTracked", new TableInfo.Column("wasInstallOpportunityTracked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("wasInstallClickTracked", new TableInfo.Column("wasInstallClickTracked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("advertising", new TableInfo.Column("advertising", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorableReward = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorableReward = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorableReward = new TableInfo("StorableReward", _columnsStorableReward, _foreignKeysStorableReward, _indicesStorableReward);
        final TableInfo _existingStorableReward = TableInfo.read(db, "StorableReward");
        if (!_infoStorableReward.equals(_existingStorableReward)) {
          return new RoomOpenHelper.ValidationResult(false, "StorableReward(io.tormera.sdk.internal.storage.database.StorableReward).\n"
                  + " Expected:\n" + _infoStorableReward + "\n"
                  + " Found:\n" + _existingStorableReward);
        }
        // Reached only when all four tables matched. A null message goes with a true result.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "82757ef9f6f8c039c3fb52a3ec1bfd7e", "eb30e330bf28dafabd536849066bea5a");
    // The file name comes from config.name, and the callback above is attached so that create,
    // open and migrate events reach the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The concrete helper type depends on the factory in config, not on this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Tells the tracker which tables to watch for writes. No shadow tables and no views exist in
   * this schema, so both maps are empty. A table added to the schema but left out of this list
   * would not notify observers of changes.
   */
  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "StorableAdvertising","StorableAdvertisingEvent","StorableAnalyticEvent","StorableReward");
  }

  /**
   * Empties all four entity tables but keeps room_master_table, so the stored identity hash
   * survives and the next open still validates.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database was configured to allow
    // main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    try {
      // All four DELETEs share one transaction. If any DELETE throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back every delete, so either all the tables are emptied
      // or none are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `StorableAdvertising`");
      _db.execSQL("DELETE FROM `StorableAdvertisingEvent`");
      _db.execSQL("DELETE FROM `StorableAnalyticEvent`");
      _db.execSQL("DELETE FROM `StorableReward`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block always ends the transaction, and the checkpoint and vacuum below are
      // attempted even after a failed delete.
      super.endTransaction();
      // A full WAL checkpoint copies logged pages back into the main database file. The cursor is
      // closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller had an outer transaction open,
      // inTransaction is still true here and the file is left unvacuumed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Each DAO maps to an empty list, which means none of them asks for a type converter to be
   * supplied when the database is built.
   */
  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AdvertisingDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AdvertisingEventDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AnalyticEventDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(RewardDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, so the builder has no auto-migration spec instances to provide.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Arrays.asList over a zero-length array gives a fixed-size empty list; adding to it throws.
    // With no auto migrations, any version change must be handled by migrations registered
    // elsewhere or by destructive fallback.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  /**
   * Uses double-checked locking. The unlocked read of the volatile field serves every call after
   * the first. When the field is null, the lock on this plus a second null check ensures that two
   * racing threads build only one StorableAdvertisingDaoImpl.
   */
  @Override
  public AdvertisingDao advertisingDao() {
    if (_storableAdvertisingDao != null) {
      return _storableAdvertisingDao;
    } else {
      // Locks on the database instance itself. The same monitor guards all four DAO fields, so
      // only one DAO is built at a time.
      synchronized(this) {
        if(_storableAdvertisingDao == null) {
          _storableAdvertisingDao = new StorableAdvertisingDaoImpl(this);
        }
        return _storableAdvertisingDao;
      }
    }
  }

  /**
   * Same lazy pattern as advertisingDao. The first caller builds AdvertisingEventDaoImpl, and
   * every later call returns that same object.
   */
  @Override
  public AdvertisingEventDao advertisingEventDao() {
    if (_storableAdvertisingEventDao != null) {
      return _storableAdvertisingEventDao;
    } else {
      synchronized(this) {
        if(_storableAdvertisingEventDao == null) {
          _storableAdvertisingEventDao = new AdvertisingEventDaoImpl(this);
        }
        return _storableAdvertisingEventDao;
      }
    }
  }

  /**
   * Same lazy pattern. The first caller builds AnalyticEventDaoImpl, and the field then serves
   * every later call without taking the lock.
   */
  @Override
  public AnalyticEventDao analyticEventDao() {
    if (_storableAnalyticEventDao != null) {
      return _storableAnalyticEventDao;
    } else {
      synchronized(this) {
        if(_storableAnalyticEventDao == null) {
          _storableAnalyticEventDao = new AnalyticEventDaoImpl(this);
        }
        return _storableAnalyticEventDao;
      }
    }
  }

  /**
   * Same lazy pattern. The instance stored here is RoomRewardDao, created with this database and
   * returned to every later caller.
   */
  @Override
  public RewardDao rewardDao() {
    if (_storableRewardDao != null) {
      return _storableRewardDao;
    } else {
      synchronized(this) {
        if(_storableRewardDao == null) {
          _storableRewardDao = new RoomRewardDao(this);
        }
        return _storableRewardDao;
      }
    }
  }
}
