/*
 * Room data-access implementation for the StorableAdvertisingEvent table. It stores event rows,
 * reads them back oldest first, and deletes either every row or a chosen set of ids. Each method
 * hands a Callable to CoroutinesRoom.execute and delivers the suspend result through the
 * continuation. Writes pass the transaction flag and also open their own transaction inside the
 * task; the read runs without one and can be cancelled. Insertion is delegated to
 * AdvertisingEventInsertTask, which reaches into this object's public database and
 * insertionAdapter fields, so those must stay accessible to it.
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

import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdvertisingEventDaoImpl extends io.tormera.sdk.AdvertisingEventDao {
    // Shared by every query; the insert task also reads it directly to begin and end its
    // transaction.
    public final RoomDatabase database;

    // Turns one entity into one row of the prepared INSERT; bound positions follow the column list
    // in createQuery.
    public final EntityInsertionAdapter<StorableAdvertisingEvent> insertionAdapter;

    public final SharedSQLiteStatement deleteAllStatement;

    public AdvertisingEventDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<StorableAdvertisingEvent>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that clashes on a unique or primary-key constraint is
                // replaced instead of aborting the insert.
                return "INSERT OR REPLACE INTO `StorableAdvertisingEvent` (`id`,`adId`,`timestamp`,`eventType`,`tracker`,`payload`,`sessionId`,`cookieId`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, StorableAdvertisingEvent entity) {
                // Positions are 1-based and must match the order of the eight columns above; each
                // nullable string binds SQL NULL instead of passing null to bindString.
                if (entity.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.id);
                }
                if (entity.adId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.adId);
                }
                // timestamp is a primitive long, so it is bound without a null check.
                statement.bindLong(3, entity.timestamp);
                if (entity.eventType == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.eventType);
                }
                if (entity.tracker == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.tracker);
                }
                if (entity.payload == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.payload);
                }
                if (entity.sessionId == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.sessionId);
                }
                if (entity.cookieId == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.cookieId);
                }
            }
        };
        // Reusable DELETE of every row; acquire and release must be paired so the compiled
        // statement can be reused.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM StorableAdvertisingEvent";
                return _query;
            }
        };
    }

    @Override
    public Object insert(StorableAdvertisingEvent[] events, Continuation<? super Unit> $completion) {
        // The true flag runs the task in a transaction.
        return CoroutinesRoom.execute(database, true, new AdvertisingEventInsertTask(AdvertisingEventDaoImpl.this, events),
                $completion);
    }

    @Override
    public Object flush(Continuation<? super Unit> $completion) {
        // The explicit transaction inside the task means the delete commits only if
        // setTransactionSuccessful is reached.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
                database.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    // Releasing in finally returns the statement even when the delete throws.
                    deleteAllStatement.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object loadAll(Continuation<? super List<StorableAdvertisingEvent>> $completion) {
        // Ascending timestamp yields the oldest events first; rows with equal timestamps come back
        // in no guaranteed order.
        final String _sql = "SELECT * FROM StorableAdvertisingEvent ORDER BY timestamp ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Lets the calling coroutine cancel the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The false flag runs this read without a transaction.
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<StorableAdvertisingEvent>>() {
            @Override
            public List<StorableAdvertisingEvent> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are looked up once by name before the loop; a missing
                    // column throws instead of reading the wrong field.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfAdId = CursorUtil.getColumnIndexOrThrow(_cursor, "adId");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
                    final int _cursorIndexOfTracker = CursorUtil.getColumnIndexOrThrow(_cursor, "tracker");
                    final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
                    final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
                    final int _cursorIndexOfCookieId = CursorUtil.getColumnIndexOrThrow(_cursor, "cookieId");
                    // Pre-sized to the row count; an empty table yields an empty list, never null.
                    final List<StorableAdvertisingEvent> _result = new ArrayList<StorableAdvertisingEvent>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final StorableAdvertisingEvent _item;
                        final String _tmpId;
                        // Each string column maps SQL NULL to a Java null.
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final String _tmpAdId;
                        if (_cursor.isNull(_cursorIndexOfAdId)) {
                            _tmpAdId = null;
                        } else {
                            _tmpAdId = _cursor.getString(_cursorIndexOfAdId);
                        }
                        final long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        final String _tmpEventType;
                        if (_cursor.isNull(_cursorIndexOfEventType)) {
                            _tmpEventType = null;
                        } else {
                            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
                        }
                        final String _tmpTracker;
                        if (_cursor.isNull(_cursorIndexOfTracker)) {
                            _tmpTracker = null;
                        } else {
                            _tmpTracker = _cursor.getString(_cursorIndexOfTracker);
                        }
                        final String _tmpPayload;
                        if (_cursor.isNull(_cursorIndexOfPayload)) {
                            _tmpPayload = null;
                        } else {
                            _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
                        }
                        final String _tmpSessionId;
                        if (_cursor.isNull(_cursorIndexOfSessionId)) {
                            _tmpSessionId = null;
                        } else {
                            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
                        }
                        final String _tmpCookieId;
                        if (_cursor.isNull(_cursorIndexOfCookieId)) {
                            _tmpCookieId = null;
                        } else {
                            _tmpCookieId = _cursor.getString(_cursorIndexOfCookieId);
                        }
                        // Constructor arguments follow the same column order as the insert
                        // statement.
                        _item = new StorableAdvertisingEvent(_tmpId,_tmpAdId,_tmpTimestamp,_tmpEventType,_tmpTracker,_tmpPayload,_tmpSessionId,_tmpCookieId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Cursor and query are freed in finally, whether the mapping succeeds or
                    // throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Deletes exactly the rows whose id appears in the given list, inside one transaction.
    @Override
    public Object sendChunk(List<String> ids, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The SQL is built per call with one placeholder per id; for three ids it becomes
                // DELETE FROM StorableAdvertisingEvent WHERE id IN (?,?,?).
                final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("DELETE FROM StorableAdvertisingEvent WHERE id IN (");
                final int _inputSize = ids.size();
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                final String _sql = _stringBuilder.toString();
                // Compiled fresh each call because the text depends on the list size, unlike the
                // shared delete-all statement.
                final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
                int _argIndex = 1;
                for (String _item : ids) {
                    // A null id binds NULL, which an IN comparison never matches, so that entry
                    // deletes nothing.
                    if (_item == null) {
                        _stmt.bindNull(_argIndex);
                    } else {
                        _stmt.bindString(_argIndex, _item);
                    }
                    _argIndex++;
                }
                // Only the execution sits inside the transaction; the binding above happens before
                // it begins.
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
}
