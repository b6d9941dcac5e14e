/*
 * Persists StorableReward rows through Room. The constructor builds an insertion adapter that
 * binds ten columns and a shared delete-all statement. Each public operation wraps its SQL in a
 * Callable run by CoroutinesRoom.execute and returns Kotlin's suspend-style Object. AdFlowSource
 * and Advertising are stored as Gson JSON text, and SegmentControlState and ClickSource as
 * constant names. insert, flush and sendChunk write inside transactions, while loadAll reads the
 * 100 newest rows by timestamp back into StorableReward objects.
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

import io.tormera.sdk.internal.storage.database.StorableReward;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Every statement here acts on the StorableReward table of the database given to the constructor.
 */
public final class RoomRewardDao extends RewardDao {
    /**
     * Shared by all operations: transactions begin and end on it, including in RewardInsertTask,
     * which reaches it through this public field.
     */
    public final RoomDatabase database;
    /**
     * Gson wrapper for the adFlowSource column; it serializes with AdFlowSource.class as the
     * declared type and parses with the same class.
     */
    public final GsonProvider adFlowSourceConverter = new GsonProvider();
    /**
     * Gson wrapper for the advertising column; writes use the value's runtime class through
     * toJson(Object), and reads parse as Advertising.
     */
    public final GsonProvider2 advertisingConverter = new GsonProvider2();
    /**
     * RewardInsertTask passes its whole array to this adapter's insert, so one transaction covers
     * every row.
     */
    public final EntityInsertionAdapter<StorableReward> insertionAdapter;
    /**
     * Reusable statement that deletes all rows; only flush uses it.
     */
    public final SharedSQLiteStatement deleteAllStatement;

    /**
     * Creates the insertion adapter and the delete statement over __db; the two Gson converters
     * are field initializers, so they exist before this body runs.
     */
    public RoomRewardDao(RoomDatabase __db) {
        super();
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<StorableReward>(__db) {
            // The column order here fixes the 1-based indexes used in bind. INSERT OR REPLACE
            // makes a row that conflicts on a key overwrite the stored row instead of failing.
            public String createQuery() {
                return "INSERT OR REPLACE INTO `StorableReward` (`id`,`adType`,`claimed`,`timestamp`,`adFlowSource`,`segmentControlState`,`installClickSource`,`wasInstallOpportunityTracked`,`wasInstallClickTracked`,`advertising`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            // Binds one StorableReward to indexes 1 to 10 in the column order above; null text
            // fields become SQL NULL, not empty strings.
            public void bind(SupportSQLiteStatement statement, StorableReward param) {
                if (param.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, param.id);
                }
                if (param.adType == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, param.adType);
                }
                // Booleans are stored as 1 or 0, and loadAll reads any nonzero value as true.
                statement.bindLong(3, param.claimed ? 1 : 0);
                // Raw long that loadAll sorts on, descending.
                statement.bindLong(4, param.timestamp);
                AdFlowSource adFlowSource = param.adFlowSource;
                // A null adFlowSource binds NULL here, yet loadAll needs non-empty JSON in this
                // column and throws IllegalStateException otherwise.
                String adFlowSourceGsonValue = adFlowSource == null ? null : RoomRewardDao.this.adFlowSourceConverter.gson.toJson(adFlowSource, AdFlowSource.class);
                if (adFlowSourceGsonValue == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, adFlowSourceGsonValue);
                }
                SegmentControlState segmentControlState = param.segmentControlState;
                if (segmentControlState == null) {
                    statement.bindNull(6);
                } else {
                    String segmentControlStateString;
                    // Writes the constant's name. fromString parses the same five strings, so a
                    // new SegmentControlState constant needs a case in both places or it throws
                    // IllegalArgumentException here.
                    switch (segmentControlState) {
                        case NOT_READY:
                            segmentControlStateString = "NOT_READY";
                            break;
                        case APPLIED:
                            segmentControlStateString = "APPLIED";
                            break;
                        case EXECUTED:
                            segmentControlStateString = "EXECUTED";
                            break;
                        case NOT_NEEDED:
                            segmentControlStateString = "NOT_NEEDED";
                            break;
                        case NOT_NEEDED_IAP_PENDING:
                            segmentControlStateString = "NOT_NEEDED_IAP_PENDING";
                            break;
                        default:
                            throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + segmentControlState);
                    }
                    statement.bindString(6, segmentControlStateString);
                }
                // The entity field clickSource is stored in the installClickSource column.
                ClickSource installClickSource = param.clickSource;
                if (installClickSource == null) {
                    statement.bindNull(7);
                } else {
                    // Indexed by the declaration order of ClickSource
                    String clickSourceString;
                    // If ClickSource constants are reordered or inserted, the name written here
                    // changes. An ordinal past 6 throws and aborts the insert.
                    switch (installClickSource.ordinal()) {
                        // Example: ordinal 1 writes OVERLAY, and adPlacementFromString reads that
                        // back as ClickSource.OVERLAY.
                        case 0:
                            clickSourceString = "ENDSCREEN";
                            break;
                        case 1:
                            clickSourceString = "OVERLAY";
                            break;
                        case 2:
                            clickSourceString = "FULLSCREEN_CTA_ENDSCREEN";
                            break;
                        case 3:
                            clickSourceString = "FULLSCREEN_CTA_VIDEO";
                            break;
                        case 4:
                            clickSourceString = "CTA_BANNER";
                            break;
                        case 5:
                            clickSourceString = "FULLSCREEN_CTA_BANNER";
                            break;
                        case 6:
                            clickSourceString = "AUTO";
                            break;
                        default:
                            throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + installClickSource);
                    }
                    statement.bindString(7, clickSourceString);
                }
                // Same 1/0 encoding as claimed, read back with != 0.
                statement.bindLong(8, param.wasInstallOpportunityTracked ? 1 : 0);
                statement.bindLong(9, param.wasInstallClickTracked ? 1 : 0);
                Advertising advertising = param.advertising;
                // loadAll treats NULL in this column as an error and throws IllegalStateException.
                String advertisingGsonValue = advertising == null ? null : RoomRewardDao.this.advertisingConverter.gson.toJson(advertising);
                if (advertisingGsonValue == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, advertisingGsonValue);
                }
            }
        };
        // Shared statement: every acquire must be paired with a release, as flush does in
        // finally.
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            // No WHERE clause, so every row is removed.
            public String createQuery() {
                return "DELETE FROM StorableReward";
            }
        };
    }

    @Override // io.tormera.sdk.BaseDao
    public Object insert(final StorableReward[] models, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new RewardInsertTask(this, models), continuation);
    }

    @Override
    public Object flush(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                SupportSQLiteStatement acquiredStmt = RoomRewardDao.this.deleteAllStatement.acquire();
                RoomRewardDao.this.database.beginTransaction();
                try {
                    // setTransactionSuccessful runs only if the delete returns, so an exception
                    // lets endTransaction roll back; release then hands the statement back for
                    // reuse.
                    acquiredStmt.executeUpdateDelete();
                    RoomRewardDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    RoomRewardDao.this.database.endTransaction();
                    RoomRewardDao.this.deleteAllStatement.release(acquiredStmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object sendChunk(final List<String> list, Continuation<? super Unit> continuation) {
        {
            return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
                @Override // java.util.concurrent.Callable
                public Unit call() throws Exception {
                    StringBuilder stringBuilder = StringUtil.newStringBuilder();
                    stringBuilder.append("DELETE FROM StorableReward WHERE id IN (");
                    // One placeholder per element: three ids give DELETE FROM StorableReward WHERE
                    // id IN (?,?,?).
                    StringUtil.appendPlaceholders(stringBuilder, list.size());
                    stringBuilder.append(")");
                    String _sql = stringBuilder.toString();
                    SupportSQLiteStatement _stmt = RoomRewardDao.this.database.compileStatement(_sql);
                    int _argIndex = 1;
                    // Binding is 1-based and in list order. A null element binds NULL, which never
                    // matches under IN, and a duplicate id still deletes its row only once.
                    for (String _item : list) {
                        if (_item == null) {
                            _stmt.bindNull(_argIndex);
                        } else {
                            _stmt.bindString(_argIndex, _item);
                        }
                        _argIndex++;
                    }
                    // Binding is done before the transaction starts; only the delete runs inside
                    // it and is rolled back if it throws.
                    RoomRewardDao.this.database.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        RoomRewardDao.this.database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        RoomRewardDao.this.database.endTransaction();
                    }
                }
            }, continuation);
        }
    }

    @Override
    public Object loadAll(Continuation<? super List<StorableReward>> continuation) {
        // Takes no bind arguments; the acquired query is released in the finally block below,
        // after the cursor closes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM StorableReward ORDER BY timestamp DESC LIMIT 100", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, false, _cancellationSignal, new Callable<List<StorableReward>>() {
            @Override // java.util.concurrent.Callable
            public List<StorableReward> call() throws Exception {
                Cursor _cursor = DBUtil.query(RoomRewardDao.this.database, _statement, false, null);
                Cursor cursor = _cursor;
                try {
                    // Column positions are resolved by name once before the loop; a missing column
                    // throws before any row is read.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int _cursorIndexOfAdType = CursorUtil.getColumnIndexOrThrow(cursor, "adType");
                    int _cursorIndexOfClaimed = CursorUtil.getColumnIndexOrThrow(cursor, "claimed");
                    int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int _cursorIndexOfAdFlowSource = CursorUtil.getColumnIndexOrThrow(cursor, "adFlowSource");
                    int _cursorIndexOfSegmentControlState = CursorUtil.getColumnIndexOrThrow(cursor, "segmentControlState");
                    int _cursorIndexOfInstallClickSource = CursorUtil.getColumnIndexOrThrow(cursor, "installClickSource");
                    int _cursorIndexOfWasInstallOpportunityTracked = CursorUtil.getColumnIndexOrThrow(cursor, "wasInstallOpportunityTracked");
                    int _cursorIndexOfWasInstallClickTracked = CursorUtil.getColumnIndexOrThrow(cursor, "wasInstallClickTracked");
                    int _cursorIndexOfAdvertising = CursorUtil.getColumnIndexOrThrow(cursor, "advertising");
                    // Sized to the cursor's row count, which the LIMIT keeps at 100 or fewer.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String _tmpId = cursor.isNull(_cursorIndexOfId) ? null : cursor.getString(_cursorIndexOfId);
                        String _tmpAdType = cursor.isNull(_cursorIndexOfAdType) ? null : cursor.getString(_cursorIndexOfAdType);
                        boolean _tmpClaimed = cursor.getInt(_cursorIndexOfClaimed) != 0;
                        long _tmpTimestamp = cursor.getLong(_cursorIndexOfTimestamp);
                        String _tmpAdFlowSource = cursor.isNull(_cursorIndexOfAdFlowSource) ? null : cursor.getString(_cursorIndexOfAdFlowSource);
                        AdFlowSource _tmpAdFlowSource_1;
                        // NULL and empty text both become null, and the check below then throws
                        // IllegalStateException, which ends the whole load instead of skipping the
                        // row.
                        if (_tmpAdFlowSource == null || _tmpAdFlowSource.length() == 0) {
                            _tmpAdFlowSource_1 = null;
                        } else {
                            _tmpAdFlowSource_1 = RoomRewardDao.this.adFlowSourceConverter.gson.fromJson(_tmpAdFlowSource, AdFlowSource.class);
                        }
                        if (_tmpAdFlowSource_1 == null) {
                            throw new IllegalStateException("Expected non-null io.tormera.sdk.AdFlowSource, but it was null.");
                        }
                        String _tmp = cursor.getString(_cursorIndexOfSegmentControlState);
                        // fromString turns null into null and throws IllegalArgumentException on
                        // text it does not know.
                        SegmentControlState _tmpSegmentControlState = RoomRewardDao.fromString(RoomRewardDao.this, _tmp);
                        String _tmp_1 = cursor.getString(_cursorIndexOfInstallClickSource);
                        // Parsed by name, the reverse of bind's ordinal-based write.
                        ClickSource _tmpInstallClickSource = RoomRewardDao.adPlacementFromString(RoomRewardDao.this, _tmp_1);
                        boolean _tmpWasInstallOpportunityTracked = cursor.getInt(_cursorIndexOfWasInstallOpportunityTracked) != 0;
                        boolean _tmpWasInstallClickTracked = cursor.getInt(_cursorIndexOfWasInstallClickTracked) != 0;
                        String _tmpAdvertising = cursor.isNull(_cursorIndexOfAdvertising) ? null : cursor.getString(_cursorIndexOfAdvertising);
                        Advertising _tmpAdvertising_1;
                        // A NULL advertising column fails the check below in the same way as
                        // adFlowSource.
                        if (_tmpAdvertising == null) {
                            _tmpAdvertising_1 = null;
                        } else {
                            _tmpAdvertising_1 = RoomRewardDao.this.advertisingConverter.gson.fromJson(_tmpAdvertising, Advertising.class);
                        }
                        if (_tmpAdvertising_1 == null) {
                            throw new IllegalStateException("Expected non-null io.tormera.sdk.internal.model.Advertising, but it was null.");
                        }
                        // Constructor arguments follow the table's column order, from id to
                        // advertising.
                        StorableReward _item = new StorableReward(_tmpId, _tmpAdType, _tmpClaimed, _tmpTimestamp, _tmpAdFlowSource_1, _tmpSegmentControlState, _tmpInstallClickSource, _tmpWasInstallOpportunityTracked, _tmpWasInstallClickTracked, _tmpAdvertising_1);
                        arrayList.add(_item);
                    }
                    // Keeps the query's newest-first order; an empty table gives an empty list.
                    return arrayList;
                } finally {
                    // Runs on success and on any throw above, so a failing row still closes the
                    // cursor and releases the query.
                    cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Inverse of the switch in bind: a stored name maps to its constant, for example APPLIED gives
     * SegmentControlState.APPLIED; null gives null, and any other text throws
     * IllegalArgumentException.
     */
    public static SegmentControlState fromString(RoomRewardDao roomRewardDao, String str) {
        if (str == null) {
            return null;
        }
        switch (str) {
            case "EXECUTED":
                return SegmentControlState.EXECUTED;
            case "NOT_NEEDED_IAP_PENDING":
                return SegmentControlState.NOT_NEEDED_IAP_PENDING;
            case "APPLIED":
                return SegmentControlState.APPLIED;
            case "NOT_READY":
                return SegmentControlState.NOT_READY;
            case "NOT_NEEDED":
                return SegmentControlState.NOT_NEEDED;
            default:
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + str);
        }
    }

    /**
     * Maps by name, while bind maps by ordinal, so both must stay in step with ClickSource.
     */
    public static ClickSource adPlacementFromString(RoomRewardDao roomRewardDao, String str) {
        // A null string gives a null ClickSource; for example, AUTO maps to ClickSource.AUTO.
        if (str == null) {
            return null;
        }
        switch (str) {
            case "FULLSCREEN_CTA_BANNER":
                return ClickSource.FULLSCREEN_CTA_BANNER;
            case "OVERLAY":
                return ClickSource.OVERLAY;
            case "AUTO":
                return ClickSource.AUTO;
            case "CTA_BANNER":
                return ClickSource.CTA_BANNER;
            case "ENDSCREEN":
                return ClickSource.ENDSCREEN;
            case "FULLSCREEN_CTA_VIDEO":
                return ClickSource.FULLSCREEN_CTA_VIDEO;
            case "FULLSCREEN_CTA_ENDSCREEN":
                return ClickSource.FULLSCREEN_CTA_ENDSCREEN;
            // Matching is case-sensitive, so text such as a lowercase name ends the load with
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + str);
        }
    }
}
