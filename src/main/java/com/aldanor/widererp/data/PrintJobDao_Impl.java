/*
 * Implements PrintJobDao on a RoomDatabase, building its SQL statements once in the constructor
 * and reusing them on each call. Each write runs in its own transaction that commits only if the
 * statement completes. Otherwise endTransaction in the finally block rolls it back. The pending
 * query maps each cursor row back into a PrintJob. Each DAO method asserts that it is not inside a
 * suspending transaction and then runs synchronously on the caller's thread.
 */
package com.aldanor.widererp.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PrintJobDao_Impl implements PrintJobDao {
  // Shared database handle that every adapter and statement below is built against.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PrintJob> __insertionAdapterOfPrintJob;

  private final EntityDeletionOrUpdateAdapter<PrintJob> __deletionAdapterOfPrintJob;

  private final EntityDeletionOrUpdateAdapter<PrintJob> __updateAdapterOfPrintJob;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public PrintJobDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrintJob = new EntityInsertionAdapter<PrintJob>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid. A new PrintJob
        // with the default id 0 gets the next id, while a nonzero id is inserted as given, and OR
        // ABORT makes a clash with an existing id throw.
        return "INSERT OR ABORT INTO `print_jobs` (`id`,`content`,`type`,`timestamp`,`status`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, PrintJob value) {
        stmt.bindLong(1, value.id);
        // Nullable String fields need an explicit bindNull; the int and long fields are always
        // bound as numbers.
        if (value.content == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.content);
        }
        if (value.type == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.type);
        }
        stmt.bindLong(4, value.timestamp);
        if (value.status == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.status);
        }
      }
    };
    this.__deletionAdapterOfPrintJob = new EntityDeletionOrUpdateAdapter<PrintJob>(__db) {
      @Override
      protected String createQuery() {
        // Matches by primary key only, so the other fields of the passed job are ignored.
        return "DELETE FROM `print_jobs` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, PrintJob value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfPrintJob = new EntityDeletionOrUpdateAdapter<PrintJob>(__db) {
      @Override
      protected String createQuery() {
        // Rewrites every column of the row whose id equals the object's id. The id is bound both
        // as the new value and as the match key, so it stays the same.
        return "UPDATE OR ABORT `print_jobs` SET `id` = ?,`content` = ?,`type` = ?,`timestamp` = ?,`status` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, PrintJob value) {
        stmt.bindLong(1, value.id);
        if (value.content == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.content);
        }
        if (value.type == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.type);
        }
        stmt.bindLong(4, value.timestamp);
        if (value.status == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.status);
        }
        // Sixth placeholder is the WHERE key, the same id bound at position 1.
        stmt.bindLong(6, value.id);
      }
    };
    // Single reusable statement handed out by acquire and returned by release in deleteById.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM print_jobs WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PrintJob printJob) {
    // Rejects use inside a Room suspending transaction, where this blocking call must not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The generated id is not returned or written back, so the passed object keeps id 0 after
      // this call.
      __insertionAdapterOfPrintJob.insert(printJob);
      // Marks the commit; if the insert throws, this is skipped and endTransaction rolls the
      // insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PrintJob printJob) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A job whose id matches no row deletes nothing, and no error is raised.
      __deletionAdapterOfPrintJob.handle(printJob);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PrintJob printJob) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Zero matching rows is not an error; the count of affected rows is discarded.
      __updateAdapterOfPrintJob.handle(printJob);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final int jobId) {
    __db.assertNotSuspendingTransaction();
    // The outer finally releases the shared statement even when the delete or the transaction
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, jobId);
    try {
      __db.beginTransaction();
      try {
        // Deletes at most one row, since id is the primary key; an unknown jobId affects nothing.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public List<PrintJob> getAllPending() {
    // Status must equal the literal 'PENDING'; other strings and NULL are excluded.
    final String _sql = "SELECT * FROM print_jobs WHERE status = 'PENDING' ORDER BY timestamp ASC";
    // Zero bind arguments, since the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are found once by name, throwing if one is missing, so the loop reads by
      // index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // Pre-sized to the row count; zero rows give an empty list, never null.
      final List<PrintJob> _result = new ArrayList<PrintJob>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final long _tmpTimestamp;
        // timestamp is a primitive long, so unlike the String columns it gets no null branch.
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final PrintJob _item = new PrintJob(_tmpContent,_tmpType,_tmpTimestamp,_tmpStatus);
        // id is not a constructor argument, so it is assigned after the object is built.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether mapping succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every column maps straight to an int, long or String without type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
