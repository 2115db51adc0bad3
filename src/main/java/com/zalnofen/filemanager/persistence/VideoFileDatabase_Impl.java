/*
 * Room's generated implementation of the video file database: it creates and checks a single
 * `video_files` table keyed by filename, builds the SQLite open helper, tracks that table for
 * change invalidation and hands out one shared DAO. `createOpenHelper` wires a RoomOpenHelper
 * delegate whose hooks run when the database is created, opened or migrated. The open hook stores
 * the database and starts the invalidation tracker before any registered callbacks run.
 * `clearAllTables` empties the table and then compacts the database file.
 */
package com.zalnofen.filemanager.persistence;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoFileDatabase_Impl extends VideoFileDatabase {
  // Volatile so the unlocked first read in videoFiledao sees a fully constructed DAO once another
  // thread has published it.
  private volatile VideoFileDao _videoFileDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. The first hash string passed after the delegate is
    // the same value written into room_master_table, which RoomOpenHelper compares on open to
    // detect a stored schema that differs from this one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `video_files` (`filename` TEXT NOT NULL, `path` TEXT NOT NULL, `downloaded` INTEGER NOT NULL, `bytesTotal` INTEGER NOT NULL, `bytesDownloaded` INTEGER NOT NULL, PRIMARY KEY(`filename`))");
        // INSERT OR REPLACE on the fixed id 42 keeps room_master_table at a single row, even when
        // tables are created again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'af2264a7a42078061c5170d4f39a5955')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `video_files`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // The tracker is initialised on every open, before any registered callback's onOpen runs.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsVideoFiles = new HashMap<String, TableInfo.Column>(5);
        // The last argument is the column's position in the primary key: 1 for filename, the only
        // key column, and 0 for all others. The true flag marks each column NOT NULL, matching the
        // CREATE statement.
        _columnsVideoFiles.put("filename", new TableInfo.Column("filename", "TEXT", true, 1));
        _columnsVideoFiles.put("path", new TableInfo.Column("path", "TEXT", true, 0));
        _columnsVideoFiles.put("downloaded", new TableInfo.Column("downloaded", "INTEGER", true, 0));
        _columnsVideoFiles.put("bytesTotal", new TableInfo.Column("bytesTotal", "INTEGER", true, 0));
        _columnsVideoFiles.put("bytesDownloaded", new TableInfo.Column("bytesDownloaded", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoFiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoFiles = new TableInfo("video_files", _columnsVideoFiles, _foreignKeysVideoFiles, _indicesVideoFiles);
        final TableInfo _existingVideoFiles = TableInfo.read(_db, "video_files");
        // TableInfo equality compares columns, foreign keys and indices. Any difference found
        // after a migration, such as a nullable path column, fails here with both schemas in the
        // message.
        if (! _infoVideoFiles.equals(_existingVideoFiles)) {
          throw new IllegalStateException("Migration didn't properly handle video_files(com.zalnofen.filemanager.persistence.VideoFileEntity).\n"
                  + " Expected:\n" + _infoVideoFiles + "\n"
                  + " Found:\n" + _existingVideoFiles);
        }
      }
    }, "af2264a7a42078061c5170d4f39a5955", "0b1410d3a6ea08d61ee113bf75cf141b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only video_files is observed, with no shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "video_files");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `video_files`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a FULL WAL checkpoint copies the log into the main file. VACUUM,
      // which SQLite rejects inside a transaction, runs only when no outer transaction is still
      // open; if a caller wraps clearAllTables in its own transaction, the vacuum is skipped.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public VideoFileDao videoFiledao() {
    // The fast path skips the lock; the second null check inside the lock ensures that concurrent
    // first calls build only one VideoFileDao_Impl.
    if (_videoFileDao != null) {
      return _videoFileDao;
    } else {
      synchronized(this) {
        if(_videoFileDao == null) {
          _videoFileDao = new VideoFileDao_Impl(this);
        }
        return _videoFileDao;
      }
    }
  }
}
