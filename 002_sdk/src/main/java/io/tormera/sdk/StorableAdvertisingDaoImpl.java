/*
 * Stores StorableAdvertising rows in one SQLite table through Room and reads them back, flattening
 * each ad and its nested objects (source, tracker URLs, config with skip and prompt, auction,
 * target app, in-app purchase, asset and HTML overlay) into 53 columns. Writes go through the
 * insertion adapter built in the constructor, whose bind() maps every field to a fixed positional
 * index. loadAll() does the reverse: it finds columns by name and rebuilds a nested object only
 * when at least one of its columns is non-NULL. Each of insert, flush, sendChunk and loadAll hands
 * its work to CoroutinesRoom.execute with the caller's continuation, and the two deletes run
 * inside their own transactions. Enum fields go through the string converters at the end of the
 * class, and list fields go through the string-array converter or Gson.
 */
package io.tormera.sdk;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements the AdvertisingDao operations against a single RoomDatabase. The converters and
 * statement holders it keeps are created once per instance and shared by the write path and the
 * read path.
 */
public final class StorableAdvertisingDaoImpl extends AdvertisingDao {

    /**
     * Database on which every statement, query and transaction in this class runs. It is also
     * passed to CoroutinesRoom.execute, which runs the work on that database's executors.
     */
    public final RoomDatabase database;

    /**
     * Writes one StorableAdvertising each time its INSERT OR REPLACE statement runs. It is built
     * in the constructor as an anonymous subclass, so its bind() can reach this instance's
     * converters.
     */
    public final EntityInsertionAdapter<StorableAdvertising> insertionAdapter;

    /**
     * Holds the DELETE-all statement so that flush() reuses one compiled statement through
     * acquire() and release() instead of compiling the SQL on every call.
     */
    public final SharedSQLiteStatement deleteAllStatement;

    /**
     * Turns each tracker URL array into a JSON string on write and back into an array on read. The
     * same instance serves bind() and loadAll(), so both sides use one format.
     */
    public final StringArrayConverter stringArrayConverter = new StringArrayConverter();

    public final StabilityHolder listConverter = new StabilityHolder();

    /**
     * Only creates the two statement holders. The database passed in must be the one that contains
     * the StorableAdvertising table these statements name.
     */
    public StorableAdvertisingDaoImpl(@NonNull final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<StorableAdvertising>(
                database
        ) {
            // INSERT OR REPLACE handles an entity that collides with a stored row on a primary or
            // unique key by deleting that row and inserting the new one. Writing an ad again
            // therefore replaces it instead of raising a constraint error.
            @NonNull
            @Override
            public String createQuery() {
                // The 53 placeholders are bound by position in bind(). Column k in this list takes
                // index k: id is 1, duration is 4, sourcehigh is 8, configcpi is 21,
                // assetassetPath is 44, htmlOverlayassetPath is 53. Adding, removing or reordering a column means shifting
                // every later index in bind() as well.
                return "INSERT OR REPLACE INTO `StorableAdvertising` (`id`,`type`,`contentType`,`duration`,`campaignId`,`isOutdated`,`shouldSurface`,`sourcehigh`,`sourcemid`,`sourcelow`,`trackerimpression`,`trackerrewardClick`,`trackerrewardImpression`,`trackerskip`,`trackeradReward`,`trackervideoStart`,`trackervideo1stQuartile`,`trackervideoMidpoint`,`trackervideo3rdQuartile`,`trackervideoEnd`,`configcpi`,`configaudioMuted`,`configskipcountdown`,`configskipdelay`,`configpromptplayback`,`configpromptdismiss`,`auctionbidCpi`,`auctionbidCpm`,`auctionplatform`,`targetAppstoreId`,`targetAppiconUrl`,`targetAppstoreName`,`inAppPurchaseproductId`,`inAppPurchasetype`,`inAppPurchaseiconUrl`,`inAppPurchasestate`,`inAppPurchasename`,`inAppPurchasedescription`,`inAppPurchaseoffers`,`inAppPurchaseerrorCode`,`inAppPurchaseerrorMessage`,`assetisMissing`,`assetcontentPath`,`assetassetPath`,`inAppPurchasewebShopUrl`,`inAppPurchasegameProductId`,`inAppPurchaseexternalId`,`inAppPurchaseproductName`,`inAppPurchaseproductDescription`,`htmlOverlayUrl`,`htmlOverlayisMissing`,`htmlOverlaycontentPath`,`htmlOverlayassetPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Fills all 53 placeholders for one entity. Every index is set on every call, with
            // NULL used for absent nested objects. This matters because a reused statement keeps
            // whatever value was bound for the previous entity at any index left untouched.
            @Override
            public void bind(
                    @NonNull final SupportSQLiteStatement statement,
                    @NonNull final StorableAdvertising entity
            ) {
                // Nullable strings are bound as SQL NULL, not skipped, so bindString only ever
                // receives a non-null value.
                if (entity.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.id);
                }
                if (entity.type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.type);
                }
                if (entity.contentType == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.contentType);
                }
                // Primitive fields such as duration have no null case and are always written as a
                // number.
                statement.bindLong(4, entity.duration);
                if (entity.campaignId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.campaignId);
                }
                // Booleans are stored as 1 or 0. loadAll() turns any non-zero integer back into
                // true.
                statement.bindLong(6, entity.isOutdated ? 1 : 0);
                statement.bindLong(7, entity.shouldSurface ? 1 : 0);
                // The three source strings take indexes 8 to 10. A source whose three strings are
                // all null binds the same three NULLs as a missing source, so loadAll() returns it
                // as a null source.
                final StorableAdSource source = entity.source;
                if (source != null) {
                    if (source.high == null) {
                        statement.bindNull(8);
                    } else {
                        statement.bindString(8, source.high);
                    }
                    if (source.med == null) {
                        statement.bindNull(9);
                    } else {
                        statement.bindString(9, source.med);
                    }
                    if (source.low == null) {
                        statement.bindNull(10);
                    } else {
                        statement.bindString(10, source.low);
                    }
                } else {
                    statement.bindNull(8);
                    statement.bindNull(9);
                    statement.bindNull(10);
                }
                // Each tracker URL array becomes one JSON text column at indexes 11 to 20, in this
                // order: impression, reward click, reward impression, skip, ad reward, video
                // start, first quartile, midpoint, third quartile, end.
                final StorableAdTracker tracker = entity.tracker;
                if (tracker != null) {
                    final String _tmp;
                    _tmp = stringArrayConverter.toJson(tracker.impressionUrls);
                    // A null result from toJson is bound as NULL. On read, a tracker whose ten
                    // columns are all NULL comes back as null. If only some columns are NULL, each
                    // NULL one still goes through fromJson(null), and that call must return an
                    // array or the load throws.
                    if (_tmp == null) {
                        statement.bindNull(11);
                    } else {
                        statement.bindString(11, _tmp);
                    }
                    final String _tmp_1;
                    _tmp_1 = stringArrayConverter.toJson(tracker.rewardClickUrls);
                    if (_tmp_1 == null) {
                        statement.bindNull(12);
                    } else {
                        statement.bindString(12, _tmp_1);
                    }
                    final String _tmp_2;
                    _tmp_2 = stringArrayConverter.toJson(tracker.rewardImpressionUrls);
                    if (_tmp_2 == null) {
                        statement.bindNull(13);
                    } else {
                        statement.bindString(13, _tmp_2);
                    }
                    final String _tmp_3;
                    _tmp_3 = stringArrayConverter.toJson(tracker.skipUrls);
                    if (_tmp_3 == null) {
                        statement.bindNull(14);
                    } else {
                        statement.bindString(14, _tmp_3);
                    }
                    final String _tmp_4;
                    _tmp_4 = stringArrayConverter.toJson(tracker.adRewardUrls);
                    if (_tmp_4 == null) {
                        statement.bindNull(15);
                    } else {
                        statement.bindString(15, _tmp_4);
                    }
                    final String _tmp_5;
                    _tmp_5 = stringArrayConverter.toJson(tracker.videoStartUrls);
                    if (_tmp_5 == null) {
                        statement.bindNull(16);
                    } else {
                        statement.bindString(16, _tmp_5);
                    }
                    final String _tmp_6;
                    _tmp_6 = stringArrayConverter.toJson(tracker.video1stQuartileUrls);
                    if (_tmp_6 == null) {
                        statement.bindNull(17);
                    } else {
                        statement.bindString(17, _tmp_6);
                    }
                    final String _tmp_7;
                    _tmp_7 = stringArrayConverter.toJson(tracker.videoMidpointUrls);
                    if (_tmp_7 == null) {
                        statement.bindNull(18);
                    } else {
                        statement.bindString(18, _tmp_7);
                    }
                    final String _tmp_8;
                    _tmp_8 = stringArrayConverter.toJson(tracker.video3rdQuartileUrls);
                    if (_tmp_8 == null) {
                        statement.bindNull(19);
                    } else {
                        statement.bindString(19, _tmp_8);
                    }
                    final String _tmp_9;
                    _tmp_9 = stringArrayConverter.toJson(tracker.videoEndUrls);
                    if (_tmp_9 == null) {
                        statement.bindNull(20);
                    } else {
                        statement.bindString(20, _tmp_9);
                    }
                } else {
                    // With no tracker, all ten tracker columns are set to NULL so that no URL JSON
                    // from an earlier entity stays bound.
                    statement.bindNull(11);
                    statement.bindNull(12);
                    statement.bindNull(13);
                    statement.bindNull(14);
                    statement.bindNull(15);
                    statement.bindNull(16);
                    statement.bindNull(17);
                    statement.bindNull(18);
                    statement.bindNull(19);
                    statement.bindNull(20);
                }
                // Config uses indexes 21 to 26, with its nested skip at 23 and 24 and its prompt
                // at 25 and 26. cpi and audioMuted are primitives bound whenever a config exists,
                // so a stored config always has non-NULL columns and reads back as an object even
                // when its skip and prompt are null.
                final StorableAdConfig config = entity.config;
                if (config != null) {
                    statement.bindDouble(21, config.cpi);
                    statement.bindLong(22, config.audioMuted ? 1 : 0);
                    // A null skip sets only its own two columns to NULL, and loadAll() then
                    // rebuilds the config with a null skip. Example: a config with cpi 0.5 and no
                    // skip writes 0.5 to index 21 and NULL to 23 and 24.
                    final StorableAdSkip skip = config.skip;
                    if (skip != null) {
                        statement.bindLong(23, skip.countdown);
                        statement.bindLong(24, skip.delay);
                    } else {
                        statement.bindNull(23);
                        statement.bindNull(24);
                    }
                    // Prompt follows the same pattern as skip: both flags are written as 1 or 0
                    // when it is present, and both columns are NULL when it is absent.
                    final StorableAdPrompt prompt = config.prompt;
                    if (prompt != null) {
                        statement.bindLong(25, prompt.playback ? 1 : 0);
                        statement.bindLong(26, prompt.dismiss ? 1 : 0);
                    } else {
                        statement.bindNull(25);
                        statement.bindNull(26);
                    }
                } else {
                    // A missing config sets its whole range to NULL, including the columns of the
                    // nested skip and prompt.
                    statement.bindNull(21);
                    statement.bindNull(22);
                    statement.bindNull(23);
                    statement.bindNull(24);
                    statement.bindNull(25);
                    statement.bindNull(26);
                }
                // Auction uses indexes 27 to 29. bidCpi and bidCpm are primitives, so a present
                // auction always leaves 27 and 28 non-NULL, and only platform can be NULL.
                final StorableAdAuction auction = entity.auction;
                if (auction != null) {
                    statement.bindDouble(27, auction.bidCpi);
                    statement.bindLong(28, auction.bidCpm);
                    if (auction.platform == null) {
                        statement.bindNull(29);
                    } else {
                        statement.bindString(29, auction.platform);
                    }
                } else {
                    statement.bindNull(27);
                    statement.bindNull(28);
                    statement.bindNull(29);
                }
                // Target app strings go to indexes 30 to 32. As with source, a target app whose
                // three strings are all null reads back as null.
                final StorableTargetApp targetApp = entity.targetApp;
                if (targetApp != null) {
                    if (targetApp.storeId == null) {
                        statement.bindNull(30);
                    } else {
                        statement.bindString(30, targetApp.storeId);
                    }
                    if (targetApp.iconUrl == null) {
                        statement.bindNull(31);
                    } else {
                        statement.bindString(31, targetApp.iconUrl);
                    }
                    if (targetApp.storeName == null) {
                        statement.bindNull(32);
                    } else {
                        statement.bindString(32, targetApp.storeName);
                    }
                } else {
                    statement.bindNull(30);
                    statement.bindNull(31);
                    statement.bindNull(32);
                }
                // The purchase fills indexes 33 to 41 here and 45 to 49 further down. It is held
                // in a local so the later block tests the same reference.
                final StorableInAppPurchase purchase = entity.inAppPurchase;
                if (purchase != null) {
                    if (purchase.productId == null) {
                        statement.bindNull(33);
                    } else {
                        statement.bindString(33, purchase.productId);
                    }
                    // Type and state are enums stored by constant name. The null test comes first
                    // because the converters take a non-null value and have no null branch.
                    if (purchase.type == null) {
                        statement.bindNull(34);
                    } else {
                        final String _tmp_10;
                        // For example, a type of NON_CONSUMABLE binds the text NON_CONSUMABLE at
                        // index 34.
                        _tmp_10 = StorableAdvertisingDaoImpl.this.__productTypeConverter(purchase.type);
                        statement.bindString(34, _tmp_10);
                    }
                    if (purchase.iconUrl == null) {
                        statement.bindNull(35);
                    } else {
                        statement.bindString(35, purchase.iconUrl);
                    }
                    if (purchase.state == null) {
                        statement.bindNull(36);
                    } else {
                        final String _tmp_11;
                        _tmp_11 = StorableAdvertisingDaoImpl.this.__productStatusConverter(purchase.state);
                        statement.bindString(36, _tmp_11);
                    }
                    if (purchase.name == null) {
                        statement.bindNull(37);
                    } else {
                        statement.bindString(37, purchase.name);
                    }
                    if (purchase.description == null) {
                        statement.bindNull(38);
                    } else {
                        statement.bindString(38, purchase.description);
                    }
                    // Offers are stored as a JSON array
                    final String _tmp_12;
                    if (purchase.offers == null) {
                        _tmp_12 = null;
                    } else {
                        // The type token gives Gson the full generic list type, which Gson uses to
                        // choose how each element is written. A purchase whose offers list is
                        // empty is stored as the JSON text [], not as NULL.
                        _tmp_12 = GsonProvider.GSON.toJson(purchase.offers, new AdListTypeToken().getType());
                    }
                    if (_tmp_12 == null) {
                        statement.bindNull(39);
                    } else {
                        statement.bindString(39, _tmp_12);
                    }
                    // errorCode is a boxed Integer so that NULL can mean no code. A value such as
                    // 404 is unboxed and bound as the long 404.
                    if (purchase.errorCode == null) {
                        statement.bindNull(40);
                    } else {
                        statement.bindLong(40, purchase.errorCode);
                    }
                    if (purchase.errorMessage == null) {
                        statement.bindNull(41);
                    } else {
                        statement.bindString(41, purchase.errorMessage);
                    }
                } else {
                    statement.bindNull(33);
                    statement.bindNull(34);
                    statement.bindNull(35);
                    statement.bindNull(36);
                    statement.bindNull(37);
                    statement.bindNull(38);
                    statement.bindNull(39);
                    statement.bindNull(40);
                    statement.bindNull(41);
                }
                // Asset uses indexes 42 to 44. isMissing is always bound when an asset exists, so
                // a present asset with both paths null is stored as 0, NULL, NULL and still reads
                // back as a non-null asset.
                final StorableAdAsset asset = entity.asset;
                if (asset != null) {
                    statement.bindLong(42, asset.isMissing ? 1 : 0);
                    if (asset.contentPath == null) {
                        statement.bindNull(43);
                    } else {
                        statement.bindString(43, asset.contentPath);
                    }
                    if (asset.assetPath == null) {
                        statement.bindNull(44);
                    } else {
                        statement.bindString(44, asset.assetPath);
                    }
                } else {
                    statement.bindNull(42);
                    statement.bindNull(43);
                    statement.bindNull(44);
                }
                // The columns from 45 on came with schema 10: the purchase's shop and game ids,
                // then the HTML overlay URL and its stored asset.
                if (purchase != null) {
                    // SQLite cares only about the index, not the order of binding calls, so these
                    // purchase fields can be bound after the asset columns.
                    bindNullableString(statement, 45, purchase.webShopUrl);
                    bindNullableString(statement, 46, purchase.gameProductId);
                    bindNullableString(statement, 47, purchase.externalId);
                    bindNullableString(statement, 48, purchase.productName);
                    bindNullableString(statement, 49, purchase.productDescription);
                } else {
                    // The bounds 45 and 49 are inclusive and cover exactly the five purchase
                    // fields bound just above. Changing that block means changing these bounds
                    // too.
                    for (int index = 45; index <= 49; index++) {
                        statement.bindNull(index);
                    }
                }
                // The overlay URL belongs to the ad itself rather than to the overlay asset, so it
                // is bound even when htmlOverlay is null.
                bindNullableString(statement, 50, entity.htmlOverlayUrl);
                final StorableAdAsset htmlOverlay = entity.htmlOverlay;
                // The overlay asset mirrors the main asset at indexes 51 to 53, with isMissing
                // always written when the overlay exists and the helper handling its nullable
                // paths.
                if (htmlOverlay != null) {
                    statement.bindLong(51, htmlOverlay.isMissing ? 1 : 0);
                    bindNullableString(statement, 52, htmlOverlay.contentPath);
                    bindNullableString(statement, 53, htmlOverlay.assetPath);
                } else {
                    statement.bindNull(51);
                    statement.bindNull(52);
                    statement.bindNull(53);
                }
            }
        };
        // A plain DELETE with no WHERE clause and no arguments, so a single compiled copy can be
        // shared across every call to flush().
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM StorableAdvertising";
                return _query;
            }
        };
    }

    /**
     * Passes a task built from this DAO and the array to CoroutinesRoom.execute with inTransaction
     * set to true. The caller suspends until the write finishes, and the Object returned is the
     * result of that suspending call.
     */
    @Override
    public Object insert(final StorableAdvertising[] model,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true, new AdvertisingInsertTask(this, model), $completion);
    }

    /**
     * Deletes every row in the table. The shared statement is acquired for this call and must be
     * released afterward so the next flush() can reuse it.
     */
    @Override
    public Object flush(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
                database.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    // This is reached only if the delete returns normally. An exception skips it,
                    // and endTransaction in the finally block then rolls the delete back.
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    // Release happens in the finally block after the transaction ends, so the
                    // shared statement is handed back even when the delete throws.
                    deleteAllStatement.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Deletes the rows whose id is in the given list, building an IN clause with one placeholder
     * per id. Example: ids a, b and c give DELETE FROM StorableAdvertising WHERE id IN (?,?,?),
     * with a, b and c bound at 1, 2 and 3.
     */
    @Override
    public Object sendChunk(final List<String> ids,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("DELETE FROM StorableAdvertising WHERE id IN (");
                final int _inputSize = ids.size();
                // The placeholder count comes from the list size, so the list must not change
                // between this line and the binding loop. SQLite's limit on bound parameters also
                // caps how many ids one call can take.
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                final String _sql = _stringBuilder.toString();
                // The statement is compiled on each call rather than shared, because the SQL text
                // changes with the number of ids.
                final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
                int _argIndex = 1;
                // Arguments are bound from index 1 upward in list order, one to one with the
                // placeholders.
                for (String _item : ids) {
                    // A null id is bound as NULL. In SQL, id IN (NULL) is never true, so such an
                    // entry deletes nothing.
                    if (_item == null) {
                        _stmt.bindNull(_argIndex);
                    } else {
                        _stmt.bindString(_argIndex, _item);
                    }
                    _argIndex++;
                }
                // The delete runs in its own transaction. If it throws, setTransactionSuccessful
                // is skipped and endTransaction rolls the delete back.
                database.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Reads every stored ad with no filter and no ORDER BY, so the order of the list is whatever
     * SQLite returns.
     */
    @Override
    public Object loadAll(final Continuation<? super List<StorableAdvertising>> $completion) {
        final String _sql = "SELECT * FROM StorableAdvertising";
        // The query has no arguments, hence the 0. The acquired query object is released back to
        // Room in the finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The cancellation signal lets CoroutinesRoom cancel the running query when the calling
        // coroutine is cancelled.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // inTransaction is false because this work is a single read.
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<StorableAdvertising>>() {
            @Override
            public List<StorableAdvertising> call() throws Exception {
                // The false argument tells DBUtil not to copy the cursor, so rows are read
                // straight from this cursor, which is why it has to be closed in finally.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column indexes are looked up by name once, before the loop, so the physical
                    // column order of the table does not matter. A missing column throws
                    // IllegalArgumentException before any row is read.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
                    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                    final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignId");
                    final int _cursorIndexOfIsOutdated = CursorUtil.getColumnIndexOrThrow(_cursor, "isOutdated");
                    final int _cursorIndexOfShouldSurface = CursorUtil.getColumnIndexOrThrow(_cursor, "shouldSurface");
                    final int _cursorIndexOfSourcehigh = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcehigh");
                    final int _cursorIndexOfSourcemid = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcemid");
                    final int _cursorIndexOfSourcelow = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcelow");
                    final int _cursorIndexOfTrackerimpression = CursorUtil.getColumnIndexOrThrow(_cursor, "trackerimpression");
                    final int _cursorIndexOfTrackerrewardClick = CursorUtil.getColumnIndexOrThrow(_cursor, "trackerrewardClick");
                    final int _cursorIndexOfTrackerrewardImpression = CursorUtil.getColumnIndexOrThrow(_cursor, "trackerrewardImpression");
                    final int _cursorIndexOfTrackerskip = CursorUtil.getColumnIndexOrThrow(_cursor, "trackerskip");
                    final int _cursorIndexOfTrackeradReward = CursorUtil.getColumnIndexOrThrow(_cursor, "trackeradReward");
                    final int _cursorIndexOfTrackervideoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "trackervideoStart");
                    final int _cursorIndexOfTrackervideo1stQuartile = CursorUtil.getColumnIndexOrThrow(_cursor, "trackervideo1stQuartile");
                    final int _cursorIndexOfTrackervideoMidpoint = CursorUtil.getColumnIndexOrThrow(_cursor, "trackervideoMidpoint");
                    final int _cursorIndexOfTrackervideo3rdQuartile = CursorUtil.getColumnIndexOrThrow(_cursor, "trackervideo3rdQuartile");
                    final int _cursorIndexOfTrackervideoEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "trackervideoEnd");
                    final int _cursorIndexOfConfigcpi = CursorUtil.getColumnIndexOrThrow(_cursor, "configcpi");
                    final int _cursorIndexOfConfigaudioMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "configaudioMuted");
                    final int _cursorIndexOfConfigskipcountdown = CursorUtil.getColumnIndexOrThrow(_cursor, "configskipcountdown");
                    final int _cursorIndexOfConfigskipdelay = CursorUtil.getColumnIndexOrThrow(_cursor, "configskipdelay");
                    final int _cursorIndexOfConfigpromptplayback = CursorUtil.getColumnIndexOrThrow(_cursor, "configpromptplayback");
                    final int _cursorIndexOfConfigpromptdismiss = CursorUtil.getColumnIndexOrThrow(_cursor, "configpromptdismiss");
                    final int _cursorIndexOfAuctionbidCpi = CursorUtil.getColumnIndexOrThrow(_cursor, "auctionbidCpi");
                    final int _cursorIndexOfAuctionbidCpm = CursorUtil.getColumnIndexOrThrow(_cursor, "auctionbidCpm");
                    final int _cursorIndexOfAuctionplatform = CursorUtil.getColumnIndexOrThrow(_cursor, "auctionplatform");
                    final int _cursorIndexOfTargetAppstoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAppstoreId");
                    final int _cursorIndexOfTargetAppiconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAppiconUrl");
                    final int _cursorIndexOfTargetAppstoreName = CursorUtil.getColumnIndexOrThrow(_cursor, "targetAppstoreName");
                    final int _cursorIndexOfInAppPurchaseproductId = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseproductId");
                    final int _cursorIndexOfInAppPurchasetype = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasetype");
                    final int _cursorIndexOfInAppPurchaseiconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseiconUrl");
                    final int _cursorIndexOfInAppPurchasestate = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasestate");
                    final int _cursorIndexOfInAppPurchasename = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasename");
                    final int _cursorIndexOfInAppPurchasedescription = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasedescription");
                    final int _cursorIndexOfInAppPurchaseoffers = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseoffers");
                    final int _cursorIndexOfInAppPurchaseerrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseerrorCode");
                    final int _cursorIndexOfInAppPurchaseerrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseerrorMessage");
                    final int _cursorIndexOfAssetisMissing = CursorUtil.getColumnIndexOrThrow(_cursor, "assetisMissing");
                    final int _cursorIndexOfAssetcontentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "assetcontentPath");
                    final int _cursorIndexOfAssetassetPath = CursorUtil.getColumnIndexOrThrow(_cursor, "assetassetPath");
                    final int _cursorIndexOfInAppPurchasewebShopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasewebShopUrl");
                    final int _cursorIndexOfInAppPurchasegameProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasegameProductId");
                    final int _cursorIndexOfInAppPurchaseexternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseexternalId");
                    final int _cursorIndexOfInAppPurchaseproductName = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseproductName");
                    final int _cursorIndexOfInAppPurchaseproductDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseproductDescription");
                    final int _cursorIndexOfHtmlOverlayUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlayUrl");
                    final int _cursorIndexOfHtmlOverlayisMissing = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlayisMissing");
                    final int _cursorIndexOfHtmlOverlaycontentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlaycontentPath");
                    final int _cursorIndexOfHtmlOverlayassetPath = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlayassetPath");
                    // The list is presized to the row count so that appending rows does not make
                    // it grow.
                    final List<StorableAdvertising> _result = new ArrayList<StorableAdvertising>(_cursor.getCount());
                    // Each pass builds one StorableAdvertising from the current row. An empty
                    // table skips the loop and returns an empty list, never null.
                    while (_cursor.moveToNext()) {
                        StorableAdvertising _item;
                        final String _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final String _tmpType;
                        if (_cursor.isNull(_cursorIndexOfType)) {
                            _tmpType = null;
                        } else {
                            _tmpType = _cursor.getString(_cursorIndexOfType);
                        }
                        final String _tmpContentType;
                        if (_cursor.isNull(_cursorIndexOfContentType)) {
                            _tmpContentType = null;
                        } else {
                            _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
                        }
                        final int _tmpDuration;
                        // duration is read without a NULL test because bind() always writes a
                        // number to it.
                        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
                        final String _tmpCampaignId;
                        if (_cursor.isNull(_cursorIndexOfCampaignId)) {
                            _tmpCampaignId = null;
                        } else {
                            _tmpCampaignId = _cursor.getString(_cursorIndexOfCampaignId);
                        }
                        final boolean _tmpIsOutdated;
                        final int _tmp;
                        // Any non-zero stored value counts as true: 1 or 2 both give true, and 0
                        // gives false.
                        _tmp = _cursor.getInt(_cursorIndexOfIsOutdated);
                        _tmpIsOutdated = _tmp != 0;
                        final boolean _tmpShouldSurface;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfShouldSurface);
                        _tmpShouldSurface = _tmp_1 != 0;
                        final StorableAdSource _tmpSource;
                        // The source is rebuilt only if at least one of its three columns is
                        // non-NULL. All three NULL gives a null source, which is also how a source
                        // of three null strings was stored.
                        final boolean _cursorIsNull = _cursor.isNull(_cursorIndexOfSourcehigh) && _cursor.isNull(_cursorIndexOfSourcemid) && _cursor.isNull(_cursorIndexOfSourcelow);
                        if (_cursorIsNull) {
                            _tmpSource = null;
                        } else {
                            final String _tmpHigh;
                            if (_cursor.isNull(_cursorIndexOfSourcehigh)) {
                                _tmpHigh = null;
                            } else {
                                _tmpHigh = _cursor.getString(_cursorIndexOfSourcehigh);
                            }
                            final String _tmpMid;
                            if (_cursor.isNull(_cursorIndexOfSourcemid)) {
                                _tmpMid = null;
                            } else {
                                _tmpMid = _cursor.getString(_cursorIndexOfSourcemid);
                            }
                            final String _tmpLow;
                            if (_cursor.isNull(_cursorIndexOfSourcelow)) {
                                _tmpLow = null;
                            } else {
                                _tmpLow = _cursor.getString(_cursorIndexOfSourcelow);
                            }
                            _tmpSource = new StorableAdSource(_tmpHigh,_tmpMid,_tmpLow);
                        }
                        final StorableAdTracker _tmpTracker;
                        // The tracker is null only when all ten URL columns are NULL. Otherwise
                        // every column, NULL ones included, goes through fromJson.
                        final boolean _cursorIsNull_1 = _cursor.isNull(_cursorIndexOfTrackerimpression) && _cursor.isNull(_cursorIndexOfTrackerrewardClick) && _cursor.isNull(_cursorIndexOfTrackerrewardImpression) && _cursor.isNull(_cursorIndexOfTrackerskip) && _cursor.isNull(_cursorIndexOfTrackeradReward) && _cursor.isNull(_cursorIndexOfTrackervideoStart) && _cursor.isNull(_cursorIndexOfTrackervideo1stQuartile) && _cursor.isNull(_cursorIndexOfTrackervideoMidpoint) && _cursor.isNull(_cursorIndexOfTrackervideo3rdQuartile) && _cursor.isNull(_cursorIndexOfTrackervideoEnd);
                        if (_cursorIsNull_1) {
                            _tmpTracker = null;
                        } else {
                            final String[] _tmpImpressionUrls;
                            final String _tmp_2;
                            if (_cursor.isNull(_cursorIndexOfTrackerimpression)) {
                                _tmp_2 = null;
                            } else {
                                _tmp_2 = _cursor.getString(_cursorIndexOfTrackerimpression);
                            }
                            final String[] _tmp_3 = stringArrayConverter.fromJson(_tmp_2);
                            if (_tmp_3 == null) {
                                // fromJson must return an array for each tracker column. A null
                                // result stops the whole load with this exception, so one bad row
                                // makes loadAll() fail instead of being skipped.
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            _tmpImpressionUrls = _tmp_3;
                            final String[] _tmpRewardClickUrls;
                            final String _tmp_4;
                            if (_cursor.isNull(_cursorIndexOfTrackerrewardClick)) {
                                _tmp_4 = null;
                            } else {
                                _tmp_4 = _cursor.getString(_cursorIndexOfTrackerrewardClick);
                            }
                            final String[] _tmp_5 = stringArrayConverter.fromJson(_tmp_4);
                            if (_tmp_5 == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            _tmpRewardClickUrls = _tmp_5;
                            final String[] _tmpRewardImpressionUrls;
                            final String _tmp_6;
                            if (_cursor.isNull(_cursorIndexOfTrackerrewardImpression)) {
                                _tmp_6 = null;
                            } else {
                                _tmp_6 = _cursor.getString(_cursorIndexOfTrackerrewardImpression);
                            }
                            final String[] _tmp_7 = stringArrayConverter.fromJson(_tmp_6);
                            if (_tmp_7 == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            _tmpRewardImpressionUrls = _tmp_7;
                            final String[] _tmpSkipUrls;
                            final String _tmp_8;
                            if (_cursor.isNull(_cursorIndexOfTrackerskip)) {
                                _tmp_8 = null;
                            } else {
                                _tmp_8 = _cursor.getString(_cursorIndexOfTrackerskip);
                            }
                            final String[] _tmp_9 = stringArrayConverter.fromJson(_tmp_8);
                            if (_tmp_9 == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            _tmpSkipUrls = _tmp_9;
                            final String[] _tmpAdRewardUrls;
                            final String _tmp_10;
                            if (_cursor.isNull(_cursorIndexOfTrackeradReward)) {
                                _tmp_10 = null;
                            } else {
                                _tmp_10 = _cursor.getString(_cursorIndexOfTrackeradReward);
                            }
                            final String[] _tmp_11 = stringArrayConverter.fromJson(_tmp_10);
                            if (_tmp_11 == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            _tmpAdRewardUrls = _tmp_11;
                            final String[] _tmpVideoStartUrls;
                            final String _tmp_12;
                            if (_cursor.isNull(_cursorIndexOfTrackervideoStart)) {
                                _tmp_12 = null;
                            } else {
                                _tmp_12 = _cursor.getString(_cursorIndexOfTrackervideoStart);
                            }
                            final String[] _tmp_13 = stringArrayConverter.fromJson(_tmp_12);
                            if (_tmp_13 == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            _tmpVideoStartUrls = _tmp_13;
                            final String[] _tmpVideo1stQuartileUrls;
                            final String _tmp_14;
                            if (_cursor.isNull(_cursorIndexOfTrackervideo1stQuartile)) {
                                _tmp_14 = null;
                            } else {
                                _tmp_14 = _cursor.getString(_cursorIndexOfTrackervideo1stQuartile);
                            }
                            final String[] _tmp_15 = stringArrayConverter.fromJson(_tmp_14);
                            if (_tmp_15 == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            _tmpVideo1stQuartileUrls = _tmp_15;
                            final String[] _tmpVideoMidpointUrls;
                            final String _tmp_16;
                            if (_cursor.isNull(_cursorIndexOfTrackervideoMidpoint)) {
                                _tmp_16 = null;
                            } else {
                                _tmp_16 = _cursor.getString(_cursorIndexOfTrackervideoMidpoint);
                            }
                            final String[] _tmp_17 = stringArrayConverter.fromJson(_tmp_16);
                            if (_tmp_17 == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            _tmpVideoMidpointUrls = _tmp_17;
                            final String[] _tmpVideo3rdQuartileUrls;
                            final String _tmp_18;
                            if (_cursor.isNull(_cursorIndexOfTrackervideo3rdQuartile)) {
                                _tmp_18 = null;
                            } else {
                                _tmp_18 = _cursor.getString(_cursorIndexOfTrackervideo3rdQuartile);
                            }
                            final String[] _tmp_19 = stringArrayConverter.fromJson(_tmp_18);
                            if (_tmp_19 == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            _tmpVideo3rdQuartileUrls = _tmp_19;
                            final String[] _tmpVideoEndUrls;
                            final String _tmp_20;
                            if (_cursor.isNull(_cursorIndexOfTrackervideoEnd)) {
                                _tmp_20 = null;
                            } else {
                                _tmp_20 = _cursor.getString(_cursorIndexOfTrackervideoEnd);
                            }
                            final String[] _tmp_21 = stringArrayConverter.fromJson(_tmp_20);
                            if (_tmp_21 == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            _tmpVideoEndUrls = _tmp_21;
                            _tmpTracker = new StorableAdTracker(_tmpImpressionUrls,_tmpRewardClickUrls,_tmpRewardImpressionUrls,_tmpSkipUrls,_tmpAdRewardUrls,_tmpVideoStartUrls,_tmpVideo1stQuartileUrls,_tmpVideoMidpointUrls,_tmpVideo3rdQuartileUrls,_tmpVideoEndUrls);
                        }
                        final StorableAdConfig _tmpConfig;
                        // Config is rebuilt when any of its six columns is non-NULL. That always
                        // holds for a row written with a config, since cpi and audioMuted are then
                        // bound.
                        final boolean _cursorIsNull_2 = _cursor.isNull(_cursorIndexOfConfigcpi) && _cursor.isNull(_cursorIndexOfConfigaudioMuted) && _cursor.isNull(_cursorIndexOfConfigskipcountdown) && _cursor.isNull(_cursorIndexOfConfigskipdelay) && _cursor.isNull(_cursorIndexOfConfigpromptplayback) && _cursor.isNull(_cursorIndexOfConfigpromptdismiss);
                        if (_cursorIsNull_2) {
                            _tmpConfig = null;
                        } else {
                            final double _tmpCpi;
                            // cpi is read with getDouble and no NULL test, matching bind(), which
                            // writes it whenever a config exists.
                            _tmpCpi = _cursor.getDouble(_cursorIndexOfConfigcpi);
                            final boolean _tmpAudioMuted;
                            final int _tmp_22;
                            _tmp_22 = _cursor.getInt(_cursorIndexOfConfigaudioMuted);
                            _tmpAudioMuted = _tmp_22 != 0;
                            final StorableAdSkip _tmpSkip;
                            // Skip is null only when both its columns are NULL. bind() writes both
                            // or neither, so a stored skip comes back with its countdown and
                            // delay.
                            final boolean _cursorIsNull_3 = _cursor.isNull(_cursorIndexOfConfigskipcountdown) && _cursor.isNull(_cursorIndexOfConfigskipdelay);
                            if (_cursorIsNull_3) {
                                _tmpSkip = null;
                            } else {
                                final int _tmpCountdown;
                                _tmpCountdown = _cursor.getInt(_cursorIndexOfConfigskipcountdown);
                                final int _tmpDelay;
                                _tmpDelay = _cursor.getInt(_cursorIndexOfConfigskipdelay);
                                _tmpSkip = new StorableAdSkip(_tmpCountdown,_tmpDelay);
                            }
                            final StorableAdPrompt _tmpPrompt;
                            // Prompt uses the same both-NULL rule as skip, and each of its flags
                            // is true when the stored value is non-zero.
                            final boolean _cursorIsNull_4 = _cursor.isNull(_cursorIndexOfConfigpromptplayback) && _cursor.isNull(_cursorIndexOfConfigpromptdismiss);
                            if (_cursorIsNull_4) {
                                _tmpPrompt = null;
                            } else {
                                final boolean _tmpPlayback;
                                final int _tmp_23;
                                _tmp_23 = _cursor.getInt(_cursorIndexOfConfigpromptplayback);
                                _tmpPlayback = _tmp_23 != 0;
                                final boolean _tmpDismiss;
                                final int _tmp_24;
                                _tmp_24 = _cursor.getInt(_cursorIndexOfConfigpromptdismiss);
                                _tmpDismiss = _tmp_24 != 0;
                                _tmpPrompt = new StorableAdPrompt(_tmpPlayback,_tmpDismiss);
                            }
                            // StorableAdConfig takes cpi, skip, prompt and then audioMuted, an
                            // argument order that differs from the column order.
                            _tmpConfig = new StorableAdConfig(_tmpCpi,_tmpSkip,_tmpPrompt,_tmpAudioMuted);
                        }
                        final StorableAdAuction _tmpAuction;
                        // Auction is null only when all three of its columns are NULL. bind()
                        // always writes the two bids for a present auction, so a stored auction
                        // always comes back.
                        final boolean _cursorIsNull_5 = _cursor.isNull(_cursorIndexOfAuctionbidCpi) && _cursor.isNull(_cursorIndexOfAuctionbidCpm) && _cursor.isNull(_cursorIndexOfAuctionplatform);
                        if (_cursorIsNull_5) {
                            _tmpAuction = null;
                        } else {
                            final double _tmpBidCpi;
                            _tmpBidCpi = _cursor.getDouble(_cursorIndexOfAuctionbidCpi);
                            final int _tmpBidCpm;
                            _tmpBidCpm = _cursor.getInt(_cursorIndexOfAuctionbidCpm);
                            final String _tmpPlatform;
                            if (_cursor.isNull(_cursorIndexOfAuctionplatform)) {
                                _tmpPlatform = null;
                            } else {
                                _tmpPlatform = _cursor.getString(_cursorIndexOfAuctionplatform);
                            }
                            _tmpAuction = new StorableAdAuction(_tmpBidCpi,_tmpBidCpm,_tmpPlatform);
                        }
                        final StorableTargetApp _tmpTargetApp;
                        // Target app follows the same rule as source: it is null when its three
                        // strings are all NULL.
                        final boolean _cursorIsNull_6 = _cursor.isNull(_cursorIndexOfTargetAppstoreId) && _cursor.isNull(_cursorIndexOfTargetAppiconUrl) && _cursor.isNull(_cursorIndexOfTargetAppstoreName);
                        if (_cursorIsNull_6) {
                            _tmpTargetApp = null;
                        } else {
                            final String _tmpStoreId;
                            if (_cursor.isNull(_cursorIndexOfTargetAppstoreId)) {
                                _tmpStoreId = null;
                            } else {
                                _tmpStoreId = _cursor.getString(_cursorIndexOfTargetAppstoreId);
                            }
                            final String _tmpIconUrl;
                            if (_cursor.isNull(_cursorIndexOfTargetAppiconUrl)) {
                                _tmpIconUrl = null;
                            } else {
                                _tmpIconUrl = _cursor.getString(_cursorIndexOfTargetAppiconUrl);
                            }
                            final String _tmpStoreName;
                            if (_cursor.isNull(_cursorIndexOfTargetAppstoreName)) {
                                _tmpStoreName = null;
                            } else {
                                _tmpStoreName = _cursor.getString(_cursorIndexOfTargetAppstoreName);
                            }
                            _tmpTargetApp = new StorableTargetApp(_tmpStoreId,_tmpIconUrl,_tmpStoreName);
                        }
                        final StorableInAppPurchase _tmpInAppPurchase;
                        // The presence test for the purchase looks only at the columns from
                        // productId to errorMessage. The five later purchase columns are read
                        // further down.
                        final boolean _cursorIsNull_7 = _cursor.isNull(_cursorIndexOfInAppPurchaseproductId) && _cursor.isNull(_cursorIndexOfInAppPurchasetype) && _cursor.isNull(_cursorIndexOfInAppPurchaseiconUrl) && _cursor.isNull(_cursorIndexOfInAppPurchasestate) && _cursor.isNull(_cursorIndexOfInAppPurchasename) && _cursor.isNull(_cursorIndexOfInAppPurchasedescription) && _cursor.isNull(_cursorIndexOfInAppPurchaseoffers) && _cursor.isNull(_cursorIndexOfInAppPurchaseerrorCode) && _cursor.isNull(_cursorIndexOfInAppPurchaseerrorMessage);
                        if (_cursorIsNull_7) {
                            _tmpInAppPurchase = null;
                        } else {
                            final String _tmpProductId;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseproductId)) {
                                _tmpProductId = null;
                            } else {
                                _tmpProductId = _cursor.getString(_cursorIndexOfInAppPurchaseproductId);
                            }
                            final ProductType2 _tmpType_1;
                            final String _tmp_25;
                            // The type column is read without a NULL test. __purchaseTypeConverter
                            // returns null for a null string and throws for text it does not know,
                            // so an unknown stored type fails the whole load.
                            _tmp_25 = _cursor.getString(_cursorIndexOfInAppPurchasetype);
                            _tmpType_1 = __purchaseTypeConverter(_tmp_25);
                            final String _tmpIconUrl_1;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseiconUrl)) {
                                _tmpIconUrl_1 = null;
                            } else {
                                _tmpIconUrl_1 = _cursor.getString(_cursorIndexOfInAppPurchaseiconUrl);
                            }
                            final ProductStatus _tmpState;
                            final String _tmp_26;
                            _tmp_26 = _cursor.getString(_cursorIndexOfInAppPurchasestate);
                            // A stored state must be one of the six names __purchaseStateConverter
                            // knows, such as LOADED. Any other text throws
                            // IllegalArgumentException out of loadAll().
                            _tmpState = __purchaseStateConverter(_tmp_26);
                            final String _tmpName;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchasename)) {
                                _tmpName = null;
                            } else {
                                _tmpName = _cursor.getString(_cursorIndexOfInAppPurchasename);
                            }
                            final String _tmpDescription;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchasedescription)) {
                                _tmpDescription = null;
                            } else {
                                _tmpDescription = _cursor.getString(_cursorIndexOfInAppPurchasedescription);
                            }
                            final List<InAppPurchaseOfferDetails> _tmpOffers;
                            final String _tmp_27;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseoffers)) {
                                _tmp_27 = null;
                            } else {
                                _tmp_27 = _cursor.getString(_cursorIndexOfInAppPurchaseoffers);
                            }
                            // An empty offers column reads back as no offers
                            if (_tmp_27 == null || _tmp_27.length() == 0) {
                                _tmpOffers = null;
                            } else {
                                // Gson rebuilds the list using the type from AdItemListTypeToken.
                                // Text that is not valid JSON makes Gson throw, which ends the
                                // load.
                                _tmpOffers = GsonProvider.GSON.fromJson(_tmp_27, new AdItemListTypeToken().getType());
                            }
                            final Integer _tmpErrorCode;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseerrorCode)) {
                                _tmpErrorCode = null;
                            } else {
                                // A present error code is read with getInt and boxed. NULL stays
                                // null, so a missing code is kept distinct from 0.
                                _tmpErrorCode = _cursor.getInt(_cursorIndexOfInAppPurchaseerrorCode);
                            }
                            final String _tmpErrorMessage;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseerrorMessage)) {
                                _tmpErrorMessage = null;
                            } else {
                                _tmpErrorMessage = _cursor.getString(_cursorIndexOfInAppPurchaseerrorMessage);
                            }
                            // The five later purchase fields are read through readNullableString,
                            // so their NULL columns become null strings.
                            _tmpInAppPurchase = new StorableInAppPurchase(_tmpProductId,_tmpType_1,_tmpIconUrl_1,_tmpState,_tmpName,_tmpDescription,_tmpOffers,_tmpErrorCode,_tmpErrorMessage,
                                    readNullableString(_cursor, _cursorIndexOfInAppPurchasewebShopUrl),readNullableString(_cursor, _cursorIndexOfInAppPurchasegameProductId),
                                    readNullableString(_cursor, _cursorIndexOfInAppPurchaseexternalId),readNullableString(_cursor, _cursorIndexOfInAppPurchaseproductName),
                                    readNullableString(_cursor, _cursorIndexOfInAppPurchaseproductDescription));
                        }
                        final StorableAdAsset _tmpAsset;
                        // Asset presence works as it does for config: a present asset always had
                        // isMissing bound, so it reads back non-null even when both paths are
                        // NULL.
                        final boolean _cursorIsNull_8 = _cursor.isNull(_cursorIndexOfAssetisMissing) && _cursor.isNull(_cursorIndexOfAssetcontentPath) && _cursor.isNull(_cursorIndexOfAssetassetPath);
                        if (_cursorIsNull_8) {
                            _tmpAsset = null;
                        } else {
                            final boolean _tmpIsMissing;
                            final int _tmp_28;
                            _tmp_28 = _cursor.getInt(_cursorIndexOfAssetisMissing);
                            _tmpIsMissing = _tmp_28 != 0;
                            final String _tmpContentPath;
                            if (_cursor.isNull(_cursorIndexOfAssetcontentPath)) {
                                _tmpContentPath = null;
                            } else {
                                _tmpContentPath = _cursor.getString(_cursorIndexOfAssetcontentPath);
                            }
                            final String _tmpAssetPath;
                            if (_cursor.isNull(_cursorIndexOfAssetassetPath)) {
                                _tmpAssetPath = null;
                            } else {
                                _tmpAssetPath = _cursor.getString(_cursorIndexOfAssetassetPath);
                            }
                            _tmpAsset = new StorableAdAsset(_tmpIsMissing,_tmpContentPath,_tmpAssetPath);
                        }
                        final StorableAdAsset _tmpHtmlOverlay;
                        // The overlay asset uses the same all-NULL rule. Its isMissing is read
                        // with getInt and turned into a boolean inline.
                        if (_cursor.isNull(_cursorIndexOfHtmlOverlayisMissing) && _cursor.isNull(_cursorIndexOfHtmlOverlaycontentPath) && _cursor.isNull(_cursorIndexOfHtmlOverlayassetPath)) {
                            _tmpHtmlOverlay = null;
                        } else {
                            _tmpHtmlOverlay = new StorableAdAsset(_cursor.getInt(_cursorIndexOfHtmlOverlayisMissing) != 0,
                                    readNullableString(_cursor, _cursorIndexOfHtmlOverlaycontentPath), readNullableString(_cursor, _cursorIndexOfHtmlOverlayassetPath));
                        }
                        // The StorableAdvertising constructor takes the nested objects before
                        // campaignId and the two flags, and the overlay URL and overlay asset
                        // last. Its argument order does not follow the column order, so match
                        // arguments by name when editing.
                        _item = new StorableAdvertising(_tmpId,_tmpType,_tmpContentType,_tmpDuration,_tmpSource,_tmpTracker,_tmpConfig,_tmpAuction,_tmpTargetApp,_tmpInAppPurchase,_tmpAsset,_tmpCampaignId,_tmpIsOutdated,_tmpShouldSurface,
                                readNullableString(_cursor, _cursorIndexOfHtmlOverlayUrl),_tmpHtmlOverlay);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing the cursor and releasing the query happen even when a converter
                    // throws partway through a row, so a failed load leaves no open cursor.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Binds value at index, or NULL when value is null. It has the same effect as the inline null
     * tests used for the earlier columns.
     */
    private static void bindNullableString(final SupportSQLiteStatement statement, final int index, final String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Reads the column at index as a string and returns null when it is NULL, mirroring
     * bindNullableString on the write side.
     */
    private static String readNullableString(final Cursor cursor, final int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Maps stored type text back to a ProductType2 by exact, case-sensitive name. For example,
     * CONSUMABLE gives ProductType2.CONSUMABLE, while consumable in lower case falls to the
     * default branch.
     */
    private ProductType2 __purchaseTypeConverter(final String value) {
        if (value == null) {
            return null;
        } else {
            switch(value) {
                case "CONSUMABLE": {
                    return ProductType2.CONSUMABLE;
                }
                case "NON_CONSUMABLE": {
                    return ProductType2.NON_CONSUMABLE;
                }
                case "AUTO_RENEWABLE": {
                    return ProductType2.AUTO_RENEWABLE;
                }
                case "NON_RENEWING": {
                    return ProductType2.NON_RENEWING;
                }
                default: {
                    // Unknown text throws instead of mapping to a default value, so renaming an
                    // enum constant makes rows stored under the old name unreadable.
                    throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
                }
            }
        }
    }

    /**
     * Inverse of __purchaseTypeConverter: each ProductType2 constant is written as its own name,
     * so a value written here reads back unchanged.
     */
    private String __productTypeConverter(@NonNull final ProductType2 value) {
        switch (value) {
            case CONSUMABLE: {
                return "CONSUMABLE";
            }
            case NON_CONSUMABLE: {
                return "NON_CONSUMABLE";
            }
            case AUTO_RENEWABLE: {
                return "AUTO_RENEWABLE";
            }
            case NON_RENEWING: {
                return "NON_RENEWING";
            }
            default: {
                // Only a ProductType2 constant not listed above reaches this branch. Adding a
                // constant to the enum needs a case here and a matching case in
                // __purchaseTypeConverter.
                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + value);
            }
        }
    }

    /**
     * Maps stored state text back to ProductStatus. A null value gives null, each of the six known
     * names gives its constant, and any other text throws IllegalArgumentException.
     */
    private ProductStatus __purchaseStateConverter(final String value) {
        if (value == null) {
            return null;
        } else {
            switch(value) {
                case "LOADED": {
                    return ProductStatus.LOADED;
                }
                case "NOT_LOADED": {
                    return ProductStatus.NOT_LOADED;
                }
                case "INVALID": {
                    return ProductStatus.INVALID;
                }
                case "INVALID_BILLING_CONNECTION_ERROR": {
                    return ProductStatus.INVALID_BILLING_CONNECTION_ERROR;
                }
                case "INVALID_BILLING_INTERNAL_ERROR": {
                    return ProductStatus.INVALID_BILLING_INTERNAL_ERROR;
                }
                case "INVALID_MISSING_PRODUCT_DETAILS_ERROR": {
                    return ProductStatus.INVALID_MISSING_PRODUCT_DETAILS_ERROR;
                }
                default: {
                    throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
                }
            }
        }
    }

    /**
     * Writes each ProductStatus constant as its name, matching what __purchaseStateConverter
     * accepts. A constant added to the enum without a case here throws when an entity holding it
     * is inserted.
     */
    private String __productStatusConverter(@NonNull final ProductStatus value) {
        switch (value) {
            case LOADED: {
                return "LOADED";
            }
            case NOT_LOADED: {
                return "NOT_LOADED";
            }
            case INVALID: {
                return "INVALID";
            }
            case INVALID_BILLING_CONNECTION_ERROR: {
                return "INVALID_BILLING_CONNECTION_ERROR";
            }
            case INVALID_BILLING_INTERNAL_ERROR: {
                return "INVALID_BILLING_INTERNAL_ERROR";
            }
            case INVALID_MISSING_PRODUCT_DETAILS_ERROR: {
                return "INVALID_MISSING_PRODUCT_DETAILS_ERROR";
            }
            default: {
                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + value);
            }
        }
    }
}
