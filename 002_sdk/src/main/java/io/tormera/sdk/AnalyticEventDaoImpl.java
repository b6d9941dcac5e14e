/*
 * Stores analytics events in the StorableAnalyticEvent table and reads them back. Each public
 * operation wraps a Callable in CoroutinesRoom.execute, and the caller's Continuation receives the
 * result. Every write also opens its own transaction, so a failure rolls the whole batch back.
 * Inserts replace conflicting rows, updates match on id, loadAll returns the 1000 oldest rows,
 * sendChunk deletes the listed ids and flush empties the table. The priority column holds
 * EventPriority names, which the two static helpers convert in both directions.
 */
package io.tormera.sdk;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class AnalyticEventDaoImpl extends AnalyticEventDao {

    /**
     * InsertEventsCallable and UpdateEventsCallable use these fields directly to open transactions
     * and run the adapters.
     */
    public final RoomDatabase database;
    public final EntityInsertionAdapter<StorableAnalyticEvent> insertionAdapter;
    public final EntityDeletionOrUpdateAdapter<StorableAnalyticEvent> updateAdapter;
    /**
     * A single compiled DELETE reused by flush. Each acquire hands it out, and each acquire must
     * be paired with a release so it can be handed out again.
     */
    public final SharedSQLiteStatement deleteAllStatement;

    public AnalyticEventDaoImpl(final RoomDatabase database) {
        this.database = database;

        // Inserter: OnConflictStrategy.REPLACE behavior
        this.insertionAdapter = new EntityInsertionAdapter<StorableAnalyticEvent>(database) {
            @Override
            public String createQuery() {
                // Placeholders 1 to 7 follow this column list, so the bind calls below must keep
                // the same order. OR REPLACE deletes any row that clashes on a unique key before
                // inserting.
                return "INSERT OR REPLACE INTO `StorableAnalyticEvent` (`id`,`name`,`timestamp`,`sessionId`,`cookieId`,`payload`,`priority`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final StorableAnalyticEvent value) {
                // Each nullable string field binds SQL NULL explicitly; id, name, sessionId,
                // cookieId and payload all follow this pattern.
                if (value.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.id);
                }
                if (value.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.name);
                }
                // timestamp is a primitive long, so it has no null branch and always binds a
                // value.
                statement.bindLong(3, value.timestamp);
                if (value.sessionId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.sessionId);
                }
                if (value.cookieId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.cookieId);
                }
                if (value.payload == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.payload);
                }
                if (value.priority == null) {
                    statement.bindNull(7);
                } else {
                    // The value is stored as the enum name; for example, EventPriority.MEDIUM
                    // becomes MEDIUM, which loadAll maps back.
                    statement.bindString(7, __EventPriority_enumToString(AnalyticEventDaoImpl.this, value.priority));
                }
            }
        };

        // Updater
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<StorableAnalyticEvent>(database) {
            @Override
            public String createQuery() {
                // There are eight placeholders: 1 to 7 overwrite every column, and 8 selects the
                // row by id. OR ABORT makes a constraint clash fail the statement, and the
                // exception then skips setTransactionSuccessful, so the transaction rolls back.
                return "UPDATE OR ABORT `StorableAnalyticEvent` SET `id` = ?,`name` = ?,`timestamp` = ?,`sessionId` = ?,`cookieId` = ?,`payload` = ?,`priority` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final StorableAnalyticEvent value) {
                if (value.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.id);
                }
                if (value.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.name);
                }
                statement.bindLong(3, value.timestamp);
                if (value.sessionId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.sessionId);
                }
                if (value.cookieId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.cookieId);
                }
                if (value.payload == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.payload);
                }
                if (value.priority == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, __EventPriority_enumToString(AnalyticEventDaoImpl.this, value.priority));
                }
                // The WHERE clause reuses the entity's own id. An entity whose id matches no row
                // therefore updates nothing.
                if (value.id == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.id);
                }
            }
        };

        // Delete-all statement
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM StorableAnalyticEvent";
            }
        };
    }

    @Override
    public Object flush(final Continuation<? super Unit> continuation) {
        // The true flag marks this work as transactional for Room's coroutine dispatch. The
        // explicit begin and end below decide whether the delete commits.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement stmt = deleteAllStatement.acquire();
                database.beginTransaction();
                try {
                    stmt.executeUpdateDelete();
                    // This is reached only after the delete returns. If executeUpdateDelete
                    // throws, endTransaction rolls back and the table keeps its rows.
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // The transaction ends before the shared statement is released, whether the
                    // delete succeeded or failed.
                    database.endTransaction();
                    deleteAllStatement.release(stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object loadAll(final Continuation<? super List<StorableAnalyticEvent>> continuation) {
        // Rows come oldest first and are capped at 1000. With 2500 stored events, one call returns
        // only the 1000 with the smallest timestamps, and rows with equal timestamps come back in
        // no set order.
        final String sql = "SELECT * FROM StorableAnalyticEvent ORDER BY timestamp ASC LIMIT 1000";
        // The query has zero bind arguments. The query object comes from a pool and is released in
        // the finally block below.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(sql, 0);
        // With inTransaction false, this signal lets a cancelled coroutine abort the running
        // query.
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, cancellationSignal, new Callable<List<StorableAnalyticEvent>>() {
            @Override
            public List<StorableAnalyticEvent> call() throws Exception {
                Cursor cursor = DBUtil.query(database, query, false, null);
                try {
                    // Columns are looked up by name, so their order in the table does not matter;
                    // a missing column throws IllegalArgumentException.
                    int indexId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int indexName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    int indexTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int indexSessionId = CursorUtil.getColumnIndexOrThrow(cursor, "sessionId");
                    int indexCookieId = CursorUtil.getColumnIndexOrThrow(cursor, "cookieId");
                    int indexPayload = CursorUtil.getColumnIndexOrThrow(cursor, "payload");
                    int indexPriority = CursorUtil.getColumnIndexOrThrow(cursor, "priority");

                    // The list is sized to the row count, which the LIMIT keeps at 1000 or fewer.
                    ArrayList<StorableAnalyticEvent> result = new ArrayList<StorableAnalyticEvent>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.isNull(indexId) ? null : cursor.getString(indexId);
                        String name = cursor.isNull(indexName) ? null : cursor.getString(indexName);
                        long ts = cursor.getLong(indexTimestamp);
                        String sessionId = cursor.isNull(indexSessionId) ? null : cursor.getString(indexSessionId);
                        String cookieId = cursor.isNull(indexCookieId) ? null : cursor.getString(indexCookieId);
                        String payload = cursor.isNull(indexPayload) ? null : cursor.getString(indexPayload);
                        // The stored name goes through __EventPriority_stringToEnum, which throws
                        // for an unknown name, so one bad row fails the whole load.
                        EventPriority priority = __EventPriority_stringToEnum(AnalyticEventDaoImpl.this, cursor.getString(indexPriority));

                        result.add(new StorableAnalyticEvent(id, name, ts, sessionId, cookieId, payload, priority));
                    }
                    return result;
                } finally {
                    // The cursor is closed and the pooled query released even when a lookup or
                    // conversion throws.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object sendChunk(final List<String> ids, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                StringBuilder sb = StringUtil.newStringBuilder();
                sb.append("DELETE FROM StorableAnalyticEvent WHERE id IN (");
                final int size = ids.size();
                // One placeholder is appended per id, separated by commas. For ids a, b and c, the
                // SQL becomes DELETE FROM StorableAnalyticEvent WHERE id IN (?,?,?), with a, b and
                // c bound at positions 1 to 3.
                StringUtil.appendPlaceholders(sb, size);
                sb.append(")");
                String sql = sb.toString();
                // The statement is compiled fresh rather than shared, because its text varies with
                // the id count.
                SupportSQLiteStatement stmt = database.compileStatement(sql);
                int bindPos = 1;
                for (String id : ids) {
                    if (id == null) {
                        stmt.bindNull(bindPos);
                    } else {
                        stmt.bindString(bindPos, id);
                    }
                    bindPos++;
                }
                // The transaction opens only after binding. If the delete throws, every listed row
                // stays in place.
                database.beginTransaction();
                try {
                    stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insert(final StorableAnalyticEvent[] events, final Continuation continuation) {
        // All events go into one transaction inside InsertEventsCallable, so a failure on any row
        // discards the whole batch.
        return CoroutinesRoom.execute(database, true, new InsertEventsCallable(this, events), continuation);
    }

    @Override
    public Object processItems(final StorableAnalyticEvent[] events, final Continuation continuation) {
        // This updates each event by id through UpdateEventsCallable; the Integer passed to the
        // continuation counts the rows changed.
        return CoroutinesRoom.execute(database, true, new UpdateEventsCallable(this, events), continuation);
    }

    /**
     * Maps an EventPriority to the text stored in the priority column; a null priority returns
     * null.
     */
    public static String __EventPriority_enumToString(final AnalyticEventDaoImpl daoImpl, final EventPriority priority) {
        if (priority == null) {
            return null;
        }
        switch (priority) {
            case HIGHEST:
                return "HIGHEST";
            case MEDIUM:
                return "MEDIUM";
            case LOWEST:
                return "LOWEST";
            case IGNORE:
                return "IGNORE";
            default:
                // Reached only for an EventPriority constant that has no case here.
                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + priority);
        }
    }

    /**
     * The inverse of __EventPriority_enumToString. Matching is exact and case-sensitive, so medium
     * in lowercase is rejected.
     */
    public static EventPriority __EventPriority_stringToEnum(final AnalyticEventDaoImpl daoImpl, final String priority) {
        if (priority == null) {
            return null;
        }
        switch (priority) {
            case "HIGHEST":
                return EventPriority.HIGHEST;
            case "MEDIUM":
                return EventPriority.MEDIUM;
            case "LOWEST":
                return EventPriority.LOWEST;
            case "IGNORE":
                return EventPriority.IGNORE;
            default:
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + priority);
        }
    }
}
