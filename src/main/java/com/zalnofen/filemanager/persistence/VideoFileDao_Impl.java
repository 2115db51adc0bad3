/*
 * Maps VideoFileEntity objects to rows of the video_files table and back for Room. The constructor
 * builds three adapters holding the insert, delete and update statements with their bind code;
 * each write method runs one adapter inside a transaction, and each read method acquires a pooled
 * query, turns every cursor row into a new VideoFileEntity and releases the query. Every method
 * goes through CoroutinesRoom.execute and takes a Continuation last and returns Object, which is
 * how a Kotlin suspend function looks from Java. filename is the column delete and update match
 * on, and downloaded is stored as 1 or 0.
 */
package com.zalnofen.filemanager.persistence;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoFileDao_Impl implements VideoFileDao {
  // Database every adapter and query runs against; the write methods open their transactions on
  // it.
  private final RoomDatabase __db;

  // Adapters are held as raw types, which the unchecked suppression on the class covers.
  private final EntityInsertionAdapter __insertionAdapterOfVideoFileEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfVideoFileEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfVideoFileEntity;

  public VideoFileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR ABORT makes a row that breaks a constraint, such as a duplicate in a unique
    // column, fail the statement with an exception instead of replacing the existing row.
    this.__insertionAdapterOfVideoFileEntity = new EntityInsertionAdapter<VideoFileEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `video_files`(`filename`,`path`,`downloaded`,`bytesTotal`,`bytesDownloaded`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoFileEntity value) {
        // Placeholders 1 to 5 follow the column list; a null string is bound as NULL explicitly
        // rather than passed to bindString.
        if (value.getFilename() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFilename());
        }
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        final int _tmp;
        // The boolean is stored as 1 or 0; the queries below read it back as nonzero means true.
        _tmp = value.getDownloaded() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        // Byte counts are primitive longs, so they have no null case.
        stmt.bindLong(4, value.getBytesTotal());
        stmt.bindLong(5, value.getBytesDownloaded());
      }
    };
    // Deletes by filename alone; the entity's other fields are ignored, and no matching row means
    // nothing is removed.
    this.__deletionAdapterOfVideoFileEntity = new EntityDeletionOrUpdateAdapter<VideoFileEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `video_files` WHERE `filename` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoFileEntity value) {
        if (value.getFilename() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFilename());
        }
      }
    };
    this.__updateAdapterOfVideoFileEntity = new EntityDeletionOrUpdateAdapter<VideoFileEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholder 6 is bound to the same filename as placeholder 1, so the row updated is the
        // one whose filename equals the entity's, and filename itself cannot be changed this way;
        // an entity named a.mp4 rewrites only the a.mp4 row.
        return "UPDATE OR ABORT `video_files` SET `filename` = ?,`path` = ?,`downloaded` = ?,`bytesTotal` = ?,`bytesDownloaded` = ? WHERE `filename` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoFileEntity value) {
        if (value.getFilename() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFilename());
        }
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        final int _tmp;
        _tmp = value.getDownloaded() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getBytesTotal());
        stmt.bindLong(5, value.getBytesDownloaded());
        if (value.getFilename() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFilename());
        }
      }
    };
  }

  @Override
  public Object insert(final VideoFileEntity video, final Continuation<? super Unit> continuation) {
    // The true argument runs the work in a transaction; if insert throws, setTransactionSuccessful
    // is skipped and endTransaction in finally rolls the write back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfVideoFileEntity.insert(video);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insert(final List<VideoFileEntity> videos,
      final Continuation<? super Unit> continuation) {
    // The whole list is written in one transaction, so an abort on any entity also rolls back the
    // entities inserted before it.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfVideoFileEntity.insert(videos);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final VideoFileEntity video, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows affected, which is discarded here.
          __deletionAdapterOfVideoFileEntity.handle(video);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateFile(final VideoFileEntity video, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // An entity whose filename matches no row updates nothing and raises no error from this
          // code.
          __updateAdapterOfVideoFileEntity.handle(video);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAll(final Continuation<? super List<VideoFileEntity>> continuation) {
    // The query is acquired with zero arguments from Room's pool and released in finally only
    // after the cursor is closed.
    final String _sql = "SELECT * FROM video_files ORDER BY filename";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<List<VideoFileEntity>>() {
      @Override
      public List<VideoFileEntity> call() throws Exception {
        // The false argument asks for no copy of the cursor; the rows are read straight from it
        // here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are looked up once by name before the loop; a missing column throws
          // instead of reading a wrong index.
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
          final int _cursorIndexOfBytesTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "bytesTotal");
          final int _cursorIndexOfBytesDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "bytesDownloaded");
          // Sized from the row count; an empty table gives an empty list, not null.
          final List<VideoFileEntity> _result = new ArrayList<VideoFileEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoFileEntity _item;
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final boolean _tmpDownloaded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDownloaded);
            // Any nonzero stored value counts as downloaded.
            _tmpDownloaded = _tmp != 0;
            final long _tmpBytesTotal;
            _tmpBytesTotal = _cursor.getLong(_cursorIndexOfBytesTotal);
            final long _tmpBytesDownloaded;
            _tmpBytesDownloaded = _cursor.getLong(_cursorIndexOfBytesDownloaded);
            _item = new VideoFileEntity(_tmpFilename,_tmpPath,_tmpDownloaded,_tmpBytesTotal,_tmpBytesDownloaded);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object get(final String filename, final Continuation<? super VideoFileEntity> continuation) {
    final String _sql = "SELECT * FROM video_files WHERE video_files.filename == ?";
    // The argument is bound on the calling thread before the query is handed to
    // CoroutinesRoom.execute.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null filename binds NULL, and a comparison with NULL is never true in SQL, so get(null)
    // always resolves to null.
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    return CoroutinesRoom.execute(__db, false, new Callable<VideoFileEntity>() {
      @Override
      public VideoFileEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
          final int _cursorIndexOfBytesTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "bytesTotal");
          final int _cursorIndexOfBytesDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "bytesDownloaded");
          final VideoFileEntity _result;
          // Only the first matching row is read; with no match the result is null.
          if(_cursor.moveToFirst()) {
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final boolean _tmpDownloaded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDownloaded);
            _tmpDownloaded = _tmp != 0;
            final long _tmpBytesTotal;
            _tmpBytesTotal = _cursor.getLong(_cursorIndexOfBytesTotal);
            final long _tmpBytesDownloaded;
            _tmpBytesDownloaded = _cursor.getLong(_cursorIndexOfBytesDownloaded);
            _result = new VideoFileEntity(_tmpFilename,_tmpPath,_tmpDownloaded,_tmpBytesTotal,_tmpBytesDownloaded);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getFilesForDownload(
      final Continuation<? super List<VideoFileEntity>> continuation) {
    // Relies on downloaded being stored as 0 or 1, so this returns every entity whose downloaded
    // flag is false, ordered as the DAO declares.
    final String _sql = "SELECT * FROM video_files WHERE video_files.downloaded == 0 ORDER BY length(bytesTotal), filename";
    // length() applied to the numeric bytesTotal measures its text form, so rows sort first by
    // digit count and then by filename: 950 bytes (three digits) comes before 1200, while 5000 and
    // 1200 (both four digits) are ordered by filename.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<List<VideoFileEntity>>() {
      @Override
      public List<VideoFileEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
          final int _cursorIndexOfBytesTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "bytesTotal");
          final int _cursorIndexOfBytesDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "bytesDownloaded");
          // Each row is built into a VideoFileEntity exactly as in getAll, and no unfinished rows
          // gives an empty list.
          final List<VideoFileEntity> _result = new ArrayList<VideoFileEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoFileEntity _item;
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final boolean _tmpDownloaded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDownloaded);
            _tmpDownloaded = _tmp != 0;
            final long _tmpBytesTotal;
            _tmpBytesTotal = _cursor.getLong(_cursorIndexOfBytesTotal);
            final long _tmpBytesDownloaded;
            _tmpBytesDownloaded = _cursor.getLong(_cursorIndexOfBytesDownloaded);
            _item = new VideoFileEntity(_tmpFilename,_tmpPath,_tmpDownloaded,_tmpBytesTotal,_tmpBytesDownloaded);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled statement is released, on success and on
          // failure alike.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}
