/*
 * Supplies Room with the open helper and metadata for a database that holds the single table
 * print_jobs at schema version 1. createOpenHelper wraps a RoomOpenHelper delegate that creates
 * the table and master row on first open and checks the live table against the expected columns.
 * It also forwards create, open and destructive-migration events to the registered callbacks. The
 * invalidation tracker watches the same table, and printJobDao hands out one lazily built
 * PrintJobDao_Impl per database. The table definition, the validation columns and the identity
 * hash have to change together.
 */
package com.aldanor.widererp.data;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Written in the form of Room 2.6's generated code, beside PrintJobDao_Impl; Room.databaseBuilder
// finds it by name.
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so the unlocked read in printJobDao sees a fully built DAO that another thread
  // published.
  private volatile PrintJobDao _printJobDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 1 is the schema version, compared with the version stored in the database file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // id is the autoincrement key and timestamp is NOT NULL; content, type and status may be
        // null. These columns must match onValidateSchema exactly, or every open fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `print_jobs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `content` TEXT, `type` TEXT, `timestamp` INTEGER NOT NULL, `status` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored identity hash is the same string passed to RoomOpenHelper below, which
        // compares the two when an existing file is opened.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3ea8a03929e9ee0282e19e3099623445')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `print_jobs`");
        // Runs when the schema is rebuilt rather than migrated; the callbacks learn that the old
        // rows are gone.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Set before the tracker and the callbacks run, so they work on the database just opened.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any FTS sync triggers before a migration; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsPrintJobs = new HashMap<String, TableInfo.Column>(5);
        // Arguments: name, type, NOT NULL, position in the primary key (1 for id, 0 for the
        // others) and default value.
        _columnsPrintJobs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintJobs.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintJobs.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintJobs.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintJobs.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrintJobs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrintJobs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrintJobs = new TableInfo("print_jobs", _columnsPrintJobs, _foreignKeysPrintJobs, _indicesPrintJobs);
        final TableInfo _existingPrintJobs = TableInfo.read(db, "print_jobs");
        // Any difference returns a failed result that lists the expected and found tables, and
        // Room then refuses to open the database.
        if (!_infoPrintJobs.equals(_existingPrintJobs)) {
          return new RoomOpenHelper.ValidationResult(false, "print_jobs(com.aldanor.widererp.data.PrintJob).\n"
                  + " Expected:\n" + _infoPrintJobs + "\n"
                  + " Found:\n" + _existingPrintJobs);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3ea8a03929e9ee0282e19e3099623445", "3ea8a03929e9ee0282e19e3099623445");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow or view tables exist, so observers are told only of writes to print_jobs.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "print_jobs");
  }

  @Override
  public void clearAllTables() {
    // Deleting every row blocks on disk, so the call is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `print_jobs`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletion into the main file
      // and VACUUM then shrinks it; SQLite refuses VACUUM inside a transaction, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converter classes it reports needing.
    _typeConvertersMap.put(PrintJobDao.class, PrintJobDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations are declared, so this method and the next both
    // return empty collections.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PrintJobDao printJobDao() {
    // Double-checked locking: the fast path skips the lock once the DAO is built, and the second
    // check inside the lock stops two threads from each building one.
    if (_printJobDao != null) {
      return _printJobDao;
    } else {
      synchronized(this) {
        if(_printJobDao == null) {
          _printJobDao = new PrintJobDao_Impl(this);
        }
        return _printJobDao;
      }
    }
  }
}
