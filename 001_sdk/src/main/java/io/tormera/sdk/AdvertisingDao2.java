/*
 * Stores advertising records in a SQLite table named StorableAdvertising through Room, and reads
 * them back. Each record is flattened into one row: the nested source, config (with skip and
 * prompt), auction, in-app purchase, asset and HTML overlay objects each become a group of
 * prefixed columns. The two enum fields are stored as their constant names, and the offers list is
 * stored as Gson JSON text. The constructor builds two reusable statement helpers: an
 * insert-or-replace adapter and a delete-all statement. The four overridden operations (insert,
 * clear, processChunk and loadAll) each run their work through CoroutinesRoom.execute. The column
 * order used by the insert adapter must match the column names that loadAll reads.
 */
package io.tormera.sdk;

import android.database.Cursor;
import android.os.CancellationSignal;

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
 * Keeps the database and the two statement helpers built in the constructor, so every write and
 * read targets the same database instance and the same table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AdvertisingDao2 extends AdvertisingDao {
    // The database is shared by all operations. They use it for transactions, for compiling the
    // per-call delete in processChunk and for the query in loadAll.
    public final RoomDatabase database;

    public final StabilityHolder converters = new StabilityHolder();

    // Binds one StorableAdvertising into the 40-placeholder INSERT OR REPLACE statement. The
    // insert callable receives this DAO, which gives it access to the adapter.
    public final EntityInsertionAdapter<StorableAdvertising> insertionAdapter;

    // Built once and reused by clear. Its SQL never changes, so acquire and release can hand back
    // the same compiled statement.
    public final SharedSQLiteStatement deleteAllStatement;

    // Both helpers only hold the database and their SQL text, so building them here runs no query.
    // The work happens later, when an operation acquires or binds them.
    public AdvertisingDao2(final RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<StorableAdvertising>(__db) {
            @Override
            public String createQuery() {
                // Under INSERT OR REPLACE, a row that clashes on a unique or primary key replaces
                // the stored row instead of failing. The 40 column names, in this exact order,
                // line up with bind indexes 1 to 40 below, so adding or moving a column means
                // changing this list, the placeholder count and every index after it.
                return "INSERT OR REPLACE INTO `StorableAdvertising` (`id`,`type`,`contentType`,`duration`,`campaignId`,`isOutdated`,`shouldSurface`,`htmlOverlayUrl`,`sourcehigh`,`sourcemid`,`sourcelow`,`configcpi`,`configaudioMuted`,`configskipcountdown`,`configskipdelay`,`configpromptplayback`,`configpromptdismiss`,`auctionbidCpi`,`auctionbidCpm`,`auctionplatform`,`inAppPurchaseproductId`,`inAppPurchasetype`,`inAppPurchaseiconUrl`,`inAppPurchasestate`,`inAppPurchasename`,`inAppPurchasedescription`,`inAppPurchaseoffers`,`inAppPurchaseerrorCode`,`inAppPurchaseerrorMessage`,`inAppPurchasewebShopUrl`,`inAppPurchasegameProductId`,`inAppPurchaseexternalId`,`inAppPurchaseproductName`,`inAppPurchaseproductDescription`,`assetisMissing`,`assetcontentPath`,`assetassetPath`,`htmlOverlayisMissing`,`htmlOverlaycontentPath`,`htmlOverlayassetPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Fills all 40 indexes on every call, binding null where an object or field is absent.
            // This matters because the statement is reused between rows: without the null
            // branches, a value left over from the previous entity could be written into this one.
            @Override
            public void bind(SupportSQLiteStatement stmt, StorableAdvertising entity) {
                if (entity.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, entity.id);
                }
                if (entity.type == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, entity.type);
                }
                if (entity.contentType == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, entity.contentType);
                }
                // Duration is a primitive int, so it has no null branch and always binds as a
                // number.
                stmt.bindLong(4, entity.duration);
                if (entity.campaignId == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.campaignId);
                }
                // Booleans are stored as 1 for true and 0 for false. loadAll turns any non-zero
                // integer back into true.
                final int _tmp = entity.isOutdated ? 1 : 0;
                stmt.bindLong(6, _tmp);
                final int _tmp_1 = entity.shouldSurface ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                if (entity.htmlOverlayUrl == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, entity.htmlOverlayUrl);
                }
                // A null source stores null in all three source columns. On read, three null
                // columns give a null source. So a source whose high, mid and low are all null
                // also comes back as null, not as an empty object.
                StorableAdSource source = entity.source;
                if (source != null) {
                    if (source.high == null) {
                        stmt.bindNull(9);
                    } else {
                        stmt.bindString(9, source.high);
                    }
                    if (source.mid == null) {
                        stmt.bindNull(10);
                    } else {
                        stmt.bindString(10, source.mid);
                    }
                    if (source.low == null) {
                        stmt.bindNull(11);
                    } else {
                        stmt.bindString(11, source.low);
                    }
                } else {
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                    stmt.bindNull(11);
                }
                // When config is present, cpi and audioMuted are always bound as numbers. This
                // keeps the config group non-null on read even if skip and prompt are both absent.
                // For example, config with cpi 0.5, skip null and prompt null stores 0.5, 0, null,
                // null, null, null, and reads back as a Config with null skip and null prompt.
                Config config = entity.config;
                if (config != null) {
                    stmt.bindDouble(12, config.cpi);
                    final int _tmp_2 = config.audioMuted ? 1 : 0;
                    stmt.bindLong(13, _tmp_2);
                    // Skip countdown and delay share one presence check. Both are null together or
                    // both are numbers, matching the two-column test in loadAll.
                    StorableAdSkip skip = config.skip;
                    if (skip != null) {
                        stmt.bindLong(14, skip.countdown);
                        stmt.bindLong(15, skip.delay);
                    } else {
                        stmt.bindNull(14);
                        stmt.bindNull(15);
                    }
                    StorableAdPrompt prompt = config.prompt;
                    if (prompt != null) {
                        final int _tmp_3 = prompt.playback ? 1 : 0;
                        stmt.bindLong(16, _tmp_3);
                        final int _tmp_4 = prompt.dismiss ? 1 : 0;
                        stmt.bindLong(17, _tmp_4);
                    } else {
                        stmt.bindNull(16);
                        stmt.bindNull(17);
                    }
                } else {
                    // Six nulls cover every config column, including the nested skip and prompt
                    // columns, so loadAll sees the whole config group as absent.
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                    stmt.bindNull(14);
                    stmt.bindNull(15);
                    stmt.bindNull(16);
                    stmt.bindNull(17);
                }
                // bidCpi binds as a double and bidCpm as a long from its int value. Only platform
                // can be null inside a present auction.
                StorableAdAuction auction = entity.auction;
                if (auction != null) {
                    stmt.bindDouble(18, auction.bidCpi);
                    stmt.bindLong(19, auction.bidCpm);
                    if (auction.platform == null) {
                        stmt.bindNull(20);
                    } else {
                        stmt.bindString(20, auction.platform);
                    }
                } else {
                    stmt.bindNull(18);
                    stmt.bindNull(19);
                    stmt.bindNull(20);
                }
                // The 14 purchase columns, 21 to 34, are bound in the same order as the purchase
                // column names in the insert SQL and in loadAll.
                StorableInAppPurchase iap = entity.inAppPurchase;
                if (iap != null) {
                    if (iap.productId == null) {
                        stmt.bindNull(21);
                    } else {
                        stmt.bindString(21, iap.productId);
                    }
                    if (iap.type == null) {
                        stmt.bindNull(22);
                    } else {
                        // The enum is written as its constant name text, and productTypeFromString
                        // maps that same text back when reading. A new ProductType constant needs
                        // a case here and a case there; without it, binding throws
                        // IllegalArgumentException and the insert fails.
                        final String _tmp_5;
                        // ordinals follow the declaration order of ProductType
                        switch (iap.type.ordinal()) {
                            case 0:
                                _tmp_5 = "CONSUMABLE";
                                break;
                            case 1:
                                _tmp_5 = "NON_CONSUMABLE";
                                break;
                            case 2:
                                _tmp_5 = "AUTO_RENEWABLE";
                                break;
                            case 3:
                                _tmp_5 = "NON_RENEWING";
                                break;
                            default:
                                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: "
                                        + iap.type);
                        }
                        stmt.bindString(22, _tmp_5);
                    }
                    if (iap.iconUrl == null) {
                        stmt.bindNull(23);
                    } else {
                        stmt.bindString(23, iap.iconUrl);
                    }
                    if (iap.state == null) {
                        stmt.bindNull(24);
                    } else {
                        // Same scheme as the product type: the state is stored by name and
                        // productStateFromString maps it back. A constant without a case here
                        // makes the bind throw, so both switches must list all six names.
                        final String _tmp_6;
                        // ordinals follow the declaration order of ProductLoadState
                        switch (iap.state.ordinal()) {
                            case 0:
                                _tmp_6 = "LOADED";
                                break;
                            case 1:
                                _tmp_6 = "NOT_LOADED";
                                break;
                            case 2:
                                _tmp_6 = "INVALID";
                                break;
                            case 3:
                                _tmp_6 = "INVALID_BILLING_CONNECTION_ERROR";
                                break;
                            case 4:
                                _tmp_6 = "INVALID_BILLING_INTERNAL_ERROR";
                                break;
                            case 5:
                                _tmp_6 = "INVALID_MISSING_PRODUCT_DETAILS_ERROR";
                                break;
                            default:
                                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: "
                                        + iap.state);
                        }
                        stmt.bindString(24, _tmp_6);
                    }
                    if (iap.name == null) {
                        stmt.bindNull(25);
                    } else {
                        stmt.bindString(25, iap.name);
                    }
                    if (iap.description == null) {
                        stmt.bindNull(26);
                    } else {
                        stmt.bindString(26, iap.description);
                    }
                    // Offers are serialized to JSON text with the shared Gson instance. The type
                    // token gives Gson the list's element type. A null list stores SQL null, and
                    // loadAll turns both null and an empty string back into a null list.
                    final String _tmp_7;
                    if (iap.offers == null) {
                        _tmp_7 = null;
                    } else {
                        _tmp_7 = SdkSingletons.gson.toJson(iap.offers, new OffersToJsonTypeToken().getType());
                    }
                    if (_tmp_7 == null) {
                        stmt.bindNull(27);
                    } else {
                        stmt.bindString(27, _tmp_7);
                    }
                    // errorCode is a nullable Integer, so it is null-checked before it is unboxed
                    // into bindLong. Unboxing a null would throw NullPointerException.
                    if (iap.errorCode == null) {
                        stmt.bindNull(28);
                    } else {
                        stmt.bindLong(28, iap.errorCode);
                    }
                    if (iap.errorMessage == null) {
                        stmt.bindNull(29);
                    } else {
                        stmt.bindString(29, iap.errorMessage);
                    }
                    if (iap.webShopUrl == null) {
                        stmt.bindNull(30);
                    } else {
                        stmt.bindString(30, iap.webShopUrl);
                    }
                    if (iap.gameProductId == null) {
                        stmt.bindNull(31);
                    } else {
                        stmt.bindString(31, iap.gameProductId);
                    }
                    if (iap.externalId == null) {
                        stmt.bindNull(32);
                    } else {
                        stmt.bindString(32, iap.externalId);
                    }
                    if (iap.productName == null) {
                        stmt.bindNull(33);
                    } else {
                        stmt.bindString(33, iap.productName);
                    }
                    if (iap.productDescription == null) {
                        stmt.bindNull(34);
                    } else {
                        stmt.bindString(34, iap.productDescription);
                    }
                } else {
                    // An absent purchase nulls all 14 purchase columns, which is exactly the
                    // all-null test loadAll uses to produce a null purchase.
                    stmt.bindNull(21);
                    stmt.bindNull(22);
                    stmt.bindNull(23);
                    stmt.bindNull(24);
                    stmt.bindNull(25);
                    stmt.bindNull(26);
                    stmt.bindNull(27);
                    stmt.bindNull(28);
                    stmt.bindNull(29);
                    stmt.bindNull(30);
                    stmt.bindNull(31);
                    stmt.bindNull(32);
                    stmt.bindNull(33);
                    stmt.bindNull(34);
                }
                // The main asset and the HTML overlay use the same three-column layout (isMissing,
                // contentPath, assetPath) at indexes 35 to 37 and 38 to 40.
                Asset asset = entity.asset;
                if (asset != null) {
                    final int _tmp_8 = asset.isMissing ? 1 : 0;
                    stmt.bindLong(35, _tmp_8);
                    if (asset.contentPath == null) {
                        stmt.bindNull(36);
                    } else {
                        stmt.bindString(36, asset.contentPath);
                    }
                    if (asset.assetPath == null) {
                        stmt.bindNull(37);
                    } else {
                        stmt.bindString(37, asset.assetPath);
                    }
                } else {
                    stmt.bindNull(35);
                    stmt.bindNull(36);
                    stmt.bindNull(37);
                }
                // Last group. After it, all 40 placeholders are bound on every path through this
                // method.
                Asset htmlOverlay = entity.htmlOverlay;
                if (htmlOverlay != null) {
                    final int _tmp_9 = htmlOverlay.isMissing ? 1 : 0;
                    stmt.bindLong(38, _tmp_9);
                    if (htmlOverlay.contentPath == null) {
                        stmt.bindNull(39);
                    } else {
                        stmt.bindString(39, htmlOverlay.contentPath);
                    }
                    if (htmlOverlay.assetPath == null) {
                        stmt.bindNull(40);
                    } else {
                        stmt.bindString(40, htmlOverlay.assetPath);
                    }
                } else {
                    stmt.bindNull(38);
                    stmt.bindNull(39);
                    stmt.bindNull(40);
                }
            }
        };
        // Removes every row with no condition. clear is its only user.
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM StorableAdvertising";
                return _query;
            }
        };
    }

    // The varargs-style Object[] is cast to StorableAdvertising[]. The cast throws
    // ClassCastException if the array was not created with that element type, even when every
    // element is a StorableAdvertising.
    @Override
    public Object insert(final Object[] elements,
            final Continuation<? super Unit> $completion) {
        StorableAdvertising[] advertisings = (StorableAdvertising[]) elements;
        // Passing true asks Room to run the callable inside a transaction. The callable gets this
        // DAO and the array, and the call suspends until the work finishes.
        return CoroutinesRoom.execute(database, true, new AdvertisingInsertCallable(this, advertisings),
                $completion);
    }

    // Deletes every stored advertising row and completes with Unit.
    @Override
    public Object clear(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquiring borrows the shared compiled statement, and the finally block gives it
                // back. This happens even when the delete throws, so later calls can still acquire
                // it.
                final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
                // The explicit transaction commits only if setTransactionSuccessful runs. If
                // executeUpdateDelete throws, endTransaction rolls the delete back.
                database.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    deleteAllStatement.release(_stmt);
                }
            }
        }, $completion);
    }

    // Deletes the rows whose id is in the given list. The SQL text depends on the list size, so
    // the statement is compiled fresh on each call instead of being shared.
    @Override
    public Object processChunk(final List<String> ids, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // For three ids the built SQL is DELETE FROM StorableAdvertising WHERE id IN
                // (?,?,?). An empty list yields an IN clause with no placeholders and no bindings.
                final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("DELETE FROM StorableAdvertising WHERE id IN (");
                final int _inputSize = ids.size();
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                final String _sql = _stringBuilder.toString();
                final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
                // SQLite bind indexes start at 1. The counter advances once per list element, so
                // the n-th id fills the n-th placeholder, and null entries bind SQL null.
                int _argIndex = 1;
                for (String _item : ids) {
                    if (_item == null) {
                        _stmt.bindNull(_argIndex);
                    } else {
                        _stmt.bindString(_argIndex, _item);
                    }
                    _argIndex++;
                }
                // Binding happens before the transaction starts. Only the delete runs inside it,
                // and it commits only after a successful update.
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

    // Reads every row and rebuilds the nested objects. The list comes back in cursor order, and an
    // empty table gives an empty list.
    @Override
    public Object loadAll(final Continuation<? super List<StorableAdvertising>> $completion) {
        final String _sql = "SELECT * FROM StorableAdvertising";
        // Zero means the query takes no bound arguments. The pooled query object is released in
        // the finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false means the read is not wrapped in a transaction. The cancellation signal lets Room
        // stop the query if the waiting coroutine is cancelled.
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<StorableAdvertising>>() {
            @Override
            public List<StorableAdvertising> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column indexes are looked up once by name before the loop.
                    // getColumnIndexOrThrow throws if a name is missing, which happens if the
                    // table's columns diverge from the names written by the insert statement.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
                    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                    final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignId");
                    final int _cursorIndexOfIsOutdated = CursorUtil.getColumnIndexOrThrow(_cursor, "isOutdated");
                    final int _cursorIndexOfShouldSurface = CursorUtil.getColumnIndexOrThrow(_cursor, "shouldSurface");
                    final int _cursorIndexOfHtmlOverlayUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlayUrl");
                    final int _cursorIndexOfSourceHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcehigh");
                    final int _cursorIndexOfSourceMid = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcemid");
                    final int _cursorIndexOfSourceLow = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcelow");
                    final int _cursorIndexOfConfigCpi = CursorUtil.getColumnIndexOrThrow(_cursor, "configcpi");
                    final int _cursorIndexOfConfigAudioMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "configaudioMuted");
                    final int _cursorIndexOfConfigSkipCountdown = CursorUtil.getColumnIndexOrThrow(_cursor, "configskipcountdown");
                    final int _cursorIndexOfConfigSkipDelay = CursorUtil.getColumnIndexOrThrow(_cursor, "configskipdelay");
                    final int _cursorIndexOfConfigPromptPlayback = CursorUtil.getColumnIndexOrThrow(_cursor, "configpromptplayback");
                    final int _cursorIndexOfConfigPromptDismiss = CursorUtil.getColumnIndexOrThrow(_cursor, "configpromptdismiss");
                    final int _cursorIndexOfAuctionBidCpi = CursorUtil.getColumnIndexOrThrow(_cursor, "auctionbidCpi");
                    final int _cursorIndexOfAuctionBidCpm = CursorUtil.getColumnIndexOrThrow(_cursor, "auctionbidCpm");
                    final int _cursorIndexOfAuctionPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "auctionplatform");
                    final int _cursorIndexOfInAppPurchaseProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseproductId");
                    final int _cursorIndexOfInAppPurchaseType = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasetype");
                    final int _cursorIndexOfInAppPurchaseIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseiconUrl");
                    final int _cursorIndexOfInAppPurchaseState = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasestate");
                    final int _cursorIndexOfInAppPurchaseName = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasename");
                    final int _cursorIndexOfInAppPurchaseDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasedescription");
                    final int _cursorIndexOfInAppPurchaseOffers = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseoffers");
                    final int _cursorIndexOfInAppPurchaseErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseerrorCode");
                    final int _cursorIndexOfInAppPurchaseErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseerrorMessage");
                    final int _cursorIndexOfInAppPurchaseWebShopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasewebShopUrl");
                    final int _cursorIndexOfInAppPurchaseGameProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchasegameProductId");
                    final int _cursorIndexOfInAppPurchaseExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseexternalId");
                    final int _cursorIndexOfInAppPurchaseProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseproductName");
                    final int _cursorIndexOfInAppPurchaseProductDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "inAppPurchaseproductDescription");
                    final int _cursorIndexOfAssetIsMissing = CursorUtil.getColumnIndexOrThrow(_cursor, "assetisMissing");
                    final int _cursorIndexOfAssetContentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "assetcontentPath");
                    final int _cursorIndexOfAssetAssetPath = CursorUtil.getColumnIndexOrThrow(_cursor, "assetassetPath");
                    final int _cursorIndexOfHtmlOverlayIsMissing = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlayisMissing");
                    final int _cursorIndexOfHtmlOverlayContentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlaycontentPath");
                    final int _cursorIndexOfHtmlOverlayAssetPath = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlOverlayassetPath");
                    // The list is pre-sized from the row count, so adding each row does not force
                    // the list to grow.
                    final List<StorableAdvertising> _result = new ArrayList<StorableAdvertising>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final StorableAdvertising _item;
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
                        // Duration, isOutdated and shouldSurface are read without a null check,
                        // matching the insert, which always binds them as numbers.
                        final int _tmpDuration;
                        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
                        final String _tmpCampaignId;
                        if (_cursor.isNull(_cursorIndexOfCampaignId)) {
                            _tmpCampaignId = null;
                        } else {
                            _tmpCampaignId = _cursor.getString(_cursorIndexOfCampaignId);
                        }
                        final boolean _tmpIsOutdated;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsOutdated);
                        _tmpIsOutdated = _tmp != 0;
                        final boolean _tmpShouldSurface;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfShouldSurface);
                        _tmpShouldSurface = _tmp_1 != 0;
                        final String _tmpHtmlOverlayUrl;
                        if (_cursor.isNull(_cursorIndexOfHtmlOverlayUrl)) {
                            _tmpHtmlOverlayUrl = null;
                        } else {
                            _tmpHtmlOverlayUrl = _cursor.getString(_cursorIndexOfHtmlOverlayUrl);
                        }
                        final StorableAdSource _tmpSource;
                        // A group object is built only if at least one of its columns is non-null.
                        // If all of them are null, the object is null. Every nested group below
                        // follows this rule.
                        if (!(_cursor.isNull(_cursorIndexOfSourceHigh) && _cursor.isNull(_cursorIndexOfSourceMid) && _cursor.isNull(_cursorIndexOfSourceLow))) {
                            final String _tmpHigh;
                            if (_cursor.isNull(_cursorIndexOfSourceHigh)) {
                                _tmpHigh = null;
                            } else {
                                _tmpHigh = _cursor.getString(_cursorIndexOfSourceHigh);
                            }
                            final String _tmpMid;
                            if (_cursor.isNull(_cursorIndexOfSourceMid)) {
                                _tmpMid = null;
                            } else {
                                _tmpMid = _cursor.getString(_cursorIndexOfSourceMid);
                            }
                            final String _tmpLow;
                            if (_cursor.isNull(_cursorIndexOfSourceLow)) {
                                _tmpLow = null;
                            } else {
                                _tmpLow = _cursor.getString(_cursorIndexOfSourceLow);
                            }
                            _tmpSource = new StorableAdSource(_tmpHigh,_tmpMid,_tmpLow);
                        } else {
                            _tmpSource = null;
                        }
                        final Config _tmpConfig;
                        if (!(_cursor.isNull(_cursorIndexOfConfigCpi) && _cursor.isNull(_cursorIndexOfConfigAudioMuted) && _cursor.isNull(_cursorIndexOfConfigSkipCountdown) && _cursor.isNull(_cursorIndexOfConfigSkipDelay) && _cursor.isNull(_cursorIndexOfConfigPromptPlayback) && _cursor.isNull(_cursorIndexOfConfigPromptDismiss))) {
                            final double _tmpCpi;
                            // cpi and audioMuted are read directly once the config group is known
                            // to be present. The insert binds both as numbers whenever config was
                            // non-null.
                            _tmpCpi = _cursor.getDouble(_cursorIndexOfConfigCpi);
                            final boolean _tmpAudioMuted;
                            final int _tmp_2;
                            _tmp_2 = _cursor.getInt(_cursorIndexOfConfigAudioMuted);
                            _tmpAudioMuted = _tmp_2 != 0;
                            final StorableAdSkip _tmpSkip;
                            // Skip and prompt each get their own two-column presence test. Config
                            // can therefore come back with either one null while cpi and
                            // audioMuted are set.
                            if (!(_cursor.isNull(_cursorIndexOfConfigSkipCountdown) && _cursor.isNull(_cursorIndexOfConfigSkipDelay))) {
                                final int _tmpCountdown;
                                _tmpCountdown = _cursor.getInt(_cursorIndexOfConfigSkipCountdown);
                                final int _tmpDelay;
                                _tmpDelay = _cursor.getInt(_cursorIndexOfConfigSkipDelay);
                                _tmpSkip = new StorableAdSkip(_tmpCountdown,_tmpDelay);
                            } else {
                                _tmpSkip = null;
                            }
                            final StorableAdPrompt _tmpPrompt;
                            if (!(_cursor.isNull(_cursorIndexOfConfigPromptPlayback) && _cursor.isNull(_cursorIndexOfConfigPromptDismiss))) {
                                final boolean _tmpPlayback;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfConfigPromptPlayback);
                                _tmpPlayback = _tmp_3 != 0;
                                final boolean _tmpDismiss;
                                final int _tmp_4;
                                _tmp_4 = _cursor.getInt(_cursorIndexOfConfigPromptDismiss);
                                _tmpDismiss = _tmp_4 != 0;
                                _tmpPrompt = new StorableAdPrompt(_tmpPlayback,_tmpDismiss);
                            } else {
                                _tmpPrompt = null;
                            }
                            // Config takes its arguments in a different order from the columns
                            // (cpi, skip, prompt, audioMuted). Keep this order if the constructor
                            // changes.
                            _tmpConfig = new Config(_tmpCpi,_tmpSkip,_tmpPrompt,_tmpAudioMuted);
                        } else {
                            _tmpConfig = null;
                        }
                        final StorableAdAuction _tmpAuction;
                        // A present auction reads bidCpi and bidCpm as numbers. Only platform is
                        // null-checked, mirroring the insert.
                        if (!(_cursor.isNull(_cursorIndexOfAuctionBidCpi) && _cursor.isNull(_cursorIndexOfAuctionBidCpm) && _cursor.isNull(_cursorIndexOfAuctionPlatform))) {
                            final double _tmpBidCpi;
                            _tmpBidCpi = _cursor.getDouble(_cursorIndexOfAuctionBidCpi);
                            final int _tmpBidCpm;
                            _tmpBidCpm = _cursor.getInt(_cursorIndexOfAuctionBidCpm);
                            final String _tmpPlatform;
                            if (_cursor.isNull(_cursorIndexOfAuctionPlatform)) {
                                _tmpPlatform = null;
                            } else {
                                _tmpPlatform = _cursor.getString(_cursorIndexOfAuctionPlatform);
                            }
                            _tmpAuction = new StorableAdAuction(_tmpBidCpi,_tmpBidCpm,_tmpPlatform);
                        } else {
                            _tmpAuction = null;
                        }
                        final StorableInAppPurchase _tmpInAppPurchase;
                        // The purchase exists if any of its 14 columns holds a value. For example,
                        // a row where only inAppPurchaseerrorCode is 7 yields a purchase with
                        // errorCode 7 and every other field null.
                        if (!(_cursor.isNull(_cursorIndexOfInAppPurchaseProductId) && _cursor.isNull(_cursorIndexOfInAppPurchaseType) && _cursor.isNull(_cursorIndexOfInAppPurchaseIconUrl) && _cursor.isNull(_cursorIndexOfInAppPurchaseState) && _cursor.isNull(_cursorIndexOfInAppPurchaseName) && _cursor.isNull(_cursorIndexOfInAppPurchaseDescription) && _cursor.isNull(_cursorIndexOfInAppPurchaseOffers) && _cursor.isNull(_cursorIndexOfInAppPurchaseErrorCode) && _cursor.isNull(_cursorIndexOfInAppPurchaseErrorMessage) && _cursor.isNull(_cursorIndexOfInAppPurchaseWebShopUrl) && _cursor.isNull(_cursorIndexOfInAppPurchaseGameProductId) && _cursor.isNull(_cursorIndexOfInAppPurchaseExternalId) && _cursor.isNull(_cursorIndexOfInAppPurchaseProductName) && _cursor.isNull(_cursorIndexOfInAppPurchaseProductDescription))) {
                            final String _tmpProductId;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseProductId)) {
                                _tmpProductId = null;
                            } else {
                                _tmpProductId = _cursor.getString(_cursorIndexOfInAppPurchaseProductId);
                            }
                            // Type and state are read as text and passed to the static converters.
                            // Those return null for null text and throw IllegalArgumentException
                            // for a name they do not list, which aborts the whole load.
                            final ProductType _tmpType_1;
                            final String _tmp_5;
                            _tmp_5 = _cursor.getString(_cursorIndexOfInAppPurchaseType);
                            _tmpType_1 = productTypeFromString(AdvertisingDao2.this, _tmp_5);
                            final String _tmpIconUrl;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseIconUrl)) {
                                _tmpIconUrl = null;
                            } else {
                                _tmpIconUrl = _cursor.getString(_cursorIndexOfInAppPurchaseIconUrl);
                            }
                            final ProductLoadState _tmpState;
                            final String _tmp_6;
                            _tmp_6 = _cursor.getString(_cursorIndexOfInAppPurchaseState);
                            _tmpState = productStateFromString(AdvertisingDao2.this, _tmp_6);
                            final String _tmpName;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseName)) {
                                _tmpName = null;
                            } else {
                                _tmpName = _cursor.getString(_cursorIndexOfInAppPurchaseName);
                            }
                            final String _tmpDescription;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseDescription)) {
                                _tmpDescription = null;
                            } else {
                                _tmpDescription = _cursor.getString(_cursorIndexOfInAppPurchaseDescription);
                            }
                            // Offers come back as a raw List from Gson, using the element type
                            // given by the token.
                            final List _tmpOffers;
                            final String _tmp_7;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseOffers)) {
                                _tmp_7 = null;
                            } else {
                                _tmp_7 = _cursor.getString(_cursorIndexOfInAppPurchaseOffers);
                            }
                            // Both SQL null and an empty string map to a null list, so an empty
                            // string is never handed to Gson.
                            if (_tmp_7 == null || _tmp_7.length() == 0) {
                                _tmpOffers = null;
                            } else {
                                _tmpOffers = (List) SdkSingletons.gson.fromJson(_tmp_7, new OffersFromJsonTypeToken().getType());
                            }
                            // errorCode uses a boxed Integer so that a null column stays null
                            // instead of becoming 0.
                            final Integer _tmpErrorCode;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseErrorCode)) {
                                _tmpErrorCode = null;
                            } else {
                                _tmpErrorCode = _cursor.getInt(_cursorIndexOfInAppPurchaseErrorCode);
                            }
                            final String _tmpErrorMessage;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseErrorMessage)) {
                                _tmpErrorMessage = null;
                            } else {
                                _tmpErrorMessage = _cursor.getString(_cursorIndexOfInAppPurchaseErrorMessage);
                            }
                            final String _tmpWebShopUrl;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseWebShopUrl)) {
                                _tmpWebShopUrl = null;
                            } else {
                                _tmpWebShopUrl = _cursor.getString(_cursorIndexOfInAppPurchaseWebShopUrl);
                            }
                            final String _tmpGameProductId;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseGameProductId)) {
                                _tmpGameProductId = null;
                            } else {
                                _tmpGameProductId = _cursor.getString(_cursorIndexOfInAppPurchaseGameProductId);
                            }
                            final String _tmpExternalId;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseExternalId)) {
                                _tmpExternalId = null;
                            } else {
                                _tmpExternalId = _cursor.getString(_cursorIndexOfInAppPurchaseExternalId);
                            }
                            final String _tmpProductName;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseProductName)) {
                                _tmpProductName = null;
                            } else {
                                _tmpProductName = _cursor.getString(_cursorIndexOfInAppPurchaseProductName);
                            }
                            final String _tmpProductDescription;
                            if (_cursor.isNull(_cursorIndexOfInAppPurchaseProductDescription)) {
                                _tmpProductDescription = null;
                            } else {
                                _tmpProductDescription = _cursor.getString(_cursorIndexOfInAppPurchaseProductDescription);
                            }
                            _tmpInAppPurchase = new StorableInAppPurchase(_tmpProductId,_tmpType_1,_tmpIconUrl,_tmpState,_tmpName,_tmpDescription,_tmpOffers,_tmpErrorCode,_tmpErrorMessage,_tmpWebShopUrl,_tmpGameProductId,_tmpExternalId,_tmpProductName,_tmpProductDescription);
                        } else {
                            _tmpInAppPurchase = null;
                        }
                        // The asset and HTML overlay groups use the same three-column presence
                        // test and the same Asset constructor, with isMissing read as a non-zero
                        // integer.
                        final Asset _tmpAsset;
                        if (!(_cursor.isNull(_cursorIndexOfAssetIsMissing) && _cursor.isNull(_cursorIndexOfAssetContentPath) && _cursor.isNull(_cursorIndexOfAssetAssetPath))) {
                            final boolean _tmpIsMissing;
                            final int _tmp_8;
                            _tmp_8 = _cursor.getInt(_cursorIndexOfAssetIsMissing);
                            _tmpIsMissing = _tmp_8 != 0;
                            final String _tmpContentPath;
                            if (_cursor.isNull(_cursorIndexOfAssetContentPath)) {
                                _tmpContentPath = null;
                            } else {
                                _tmpContentPath = _cursor.getString(_cursorIndexOfAssetContentPath);
                            }
                            final String _tmpAssetPath;
                            if (_cursor.isNull(_cursorIndexOfAssetAssetPath)) {
                                _tmpAssetPath = null;
                            } else {
                                _tmpAssetPath = _cursor.getString(_cursorIndexOfAssetAssetPath);
                            }
                            _tmpAsset = new Asset(_tmpIsMissing,_tmpContentPath,_tmpAssetPath);
                        } else {
                            _tmpAsset = null;
                        }
                        final Asset _tmpHtmlOverlay;
                        if (!(_cursor.isNull(_cursorIndexOfHtmlOverlayIsMissing) && _cursor.isNull(_cursorIndexOfHtmlOverlayContentPath) && _cursor.isNull(_cursorIndexOfHtmlOverlayAssetPath))) {
                            final boolean _tmpIsMissing_1;
                            final int _tmp_9;
                            _tmp_9 = _cursor.getInt(_cursorIndexOfHtmlOverlayIsMissing);
                            _tmpIsMissing_1 = _tmp_9 != 0;
                            final String _tmpContentPath_1;
                            if (_cursor.isNull(_cursorIndexOfHtmlOverlayContentPath)) {
                                _tmpContentPath_1 = null;
                            } else {
                                _tmpContentPath_1 = _cursor.getString(_cursorIndexOfHtmlOverlayContentPath);
                            }
                            final String _tmpAssetPath_1;
                            if (_cursor.isNull(_cursorIndexOfHtmlOverlayAssetPath)) {
                                _tmpAssetPath_1 = null;
                            } else {
                                _tmpAssetPath_1 = _cursor.getString(_cursorIndexOfHtmlOverlayAssetPath);
                            }
                            _tmpHtmlOverlay = new Asset(_tmpIsMissing_1,_tmpContentPath_1,_tmpAssetPath_1);
                        } else {
                            _tmpHtmlOverlay = null;
                        }
                        // StorableAdvertising's constructor order differs from the column order:
                        // campaignId, isOutdated, shouldSurface and htmlOverlayUrl come after the
                        // nested groups. Keep this mapping in line with the constructor.
                        _item = new StorableAdvertising(_tmpId,_tmpType,_tmpContentType,_tmpDuration,_tmpSource,_tmpConfig,_tmpAuction,_tmpInAppPurchase,_tmpAsset,_tmpCampaignId,_tmpIsOutdated,_tmpShouldSurface,_tmpHtmlOverlayUrl,_tmpHtmlOverlay);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed and the pooled query released even when a converter or
                    // Gson throws partway through the rows.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Maps stored type text back to a ProductType, for example "NON_CONSUMABLE" to
    // ProductType.NON_CONSUMABLE. The names must match the strings the insert switch writes.
    public static ProductType productTypeFromString(AdvertisingDao2 this2, String str) {
        // Calling getClass on this2 makes a null instance fail with NullPointerException before
        // any conversion.
        this2.getClass();
        if (str == null) {
            return null;
        }
        // The switch on the String compares by exact equals, so case or spacing differences fall
        // to the default branch and throw.
        switch (str) {
            case "CONSUMABLE":
                return ProductType.CONSUMABLE;
            case "NON_CONSUMABLE":
                return ProductType.NON_CONSUMABLE;
            case "AUTO_RENEWABLE":
                return ProductType.AUTO_RENEWABLE;
            case "NON_RENEWING":
                return ProductType.NON_RENEWING;
            default:
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + str);
        }
    }

    // Maps stored state text back to a ProductLoadState, for example "LOADED" to
    // ProductLoadState.LOADED. A null column yields null. Text the insert switch never writes
    // throws IllegalArgumentException.
    public static ProductLoadState productStateFromString(AdvertisingDao2 this2, String str) {
        this2.getClass();
        if (str == null) {
            return null;
        }
        // The case order here has no effect on the result, because each string matches at most one
        // case. What matters is that all six names written by the insert are present.
        switch (str) {
            case "INVALID_MISSING_PRODUCT_DETAILS_ERROR":
                return ProductLoadState.INVALID_MISSING_PRODUCT_DETAILS_ERROR;
            case "LOADED":
                return ProductLoadState.LOADED;
            case "INVALID":
                return ProductLoadState.INVALID;
            case "INVALID_BILLING_CONNECTION_ERROR":
                return ProductLoadState.INVALID_BILLING_CONNECTION_ERROR;
            case "NOT_LOADED":
                return ProductLoadState.NOT_LOADED;
            case "INVALID_BILLING_INTERNAL_ERROR":
                return ProductLoadState.INVALID_BILLING_INTERNAL_ERROR;
            default:
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + str);
        }
    }
}
