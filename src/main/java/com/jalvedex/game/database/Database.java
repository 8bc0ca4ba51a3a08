/*
 * Wraps an Android SQLite database, either file-backed or in-memory, and adds a key-value table
 * whose entries can expire. The constructor opens or creates the database, deletes the file and
 * reopens it when opening fails, and then calls createInitialTables, which subclasses override to
 * change the kv schema. Most statement methods synchronize on the instance and catch SQL errors,
 * so they report failure as false, -1 or null instead of throwing. Each kv row stores its save
 * time and its life in seconds, and a life of -1 means the row never expires; reads skip expired
 * rows but do not delete them.
 */
package com.jalvedex.game.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Closeable;

public class Database implements Closeable {
  private String _dbId;
  /**
   * Written through setScope; the manager reads it back to find the scope map that holds this
   * database.
   */
  int _scope;
  private String _dbFilename;

  public String getDbId() {
    return _dbId;
  }

  public void setDbId(String _dbId) {
    this._dbId = _dbId;
  }

  public int getScope() {
    return _scope;
  }

  public void setScope(int scope) {
    _scope = scope;
  }

  public boolean isMemory() {
    return _memory;
  }

  public String getDbFilename() {
    return _dbFilename;
  }

  public static final class Scope {
    public static final int Undefined = 0;
    public static final int Page = 1;
    public static final int Window = 2;
    public static final int Connection = 3;
    public static final int Session = 4;
    public static final int User = 5;
    public static final int Global = 6;
  }

  /**
   * Package-private so that PPYGameDatabase can run its own statements on the same connection.
   */
  SQLiteDatabase db;

  private boolean _memory;

  protected Database(String filename, Context context) {
    this(filename, true, context);
  }

  /**
   * A null context falls back to the application context. If the open fails, the file is deleted
   * first; with failRecover false the original error is rethrown wrapped, otherwise the open is
   * retried once and a second failure propagates.
   */
  protected Database(String filename, boolean failRecover, Context context) {
    if (context == null)
      context = EngineManager.getApplicationContext();

    _dbFilename = filename;
    if (filename == null) {
      // no filename: in-memory database
      db = SQLiteDatabase.create(null);
      _memory = true;
    } else {
      _memory = false;
      try {
        db = context.openOrCreateDatabase(filename, Context.MODE_PRIVATE, null);
      } catch (Exception e) {
        // the database file could not be opened: delete it and, if allowed, recreate it
        IOUtils.deleteFile(context.getDatabasePath(filename));
        if (!failRecover)
          throw new RuntimeException(e);
        db = context.openOrCreateDatabase(filename, Context.MODE_PRIVATE, null);
      }
    }
    // A subclass override of this hook runs here, before the subclass constructor body has run.
    createInitialTables();
  }

  protected void createInitialTables() {
    createTable("create table if not exists kv (key text, value text, utime integer, life integer, primary key(key))");
  }

  /**
   * Returns false instead of throwing when the DDL fails with SQLException.
   */
  public synchronized boolean createTable(String ddl) {
    boolean ret = false;
    if (db != null) {
      try {
        db.execSQL(ddl);
        ret = true;
      } catch (SQLException e) {
      }
    }
    return ret;
  }

  /**
   * The argument is appended after "from", so it can be a table name or any FROM clause. The count
   * is cast to int, and -1 means the query failed.
   */
  public synchronized int countForTable(String ddl) {
    int count = -1;
    if (db != null) {
      try (SQLiteStatement osql = db.compileStatement("select count(1) from " + ddl)) {
        count = (int) osql.simpleQueryForLong();
      } catch (SQLException e) {
      }
    }
    return count;
  }

  public void setSynchronousLevel(int level) {
    // 0=OFF, 1=NORMAL, 2=FULL
    update("PRAGMA synchronous=" + level);
  }

  /**
   * Returns true only when execSQL completes; SQLException is swallowed and yields false.
   */
  public synchronized boolean update(String sql, Object... args) {
    boolean ret = false;
    if (db != null) {
      try {
        Object[] os;
        // A null varargs array is replaced with an empty one because execSQL rejects null bind
        // arguments with an exception this catch does not handle.
        if (args == null) {
          os = new Object[0];
        } else {
          os = args;
        }

        db.execSQL(sql, os);
        ret = true;
      } catch (SQLException e) {
      }
    }
    return ret;
  }

  /**
   * Builds a rows-by-columns array sized from getCount and reads every cell with getString, so
   * numbers come back as text. A failed query returns null, and a failure partway through returns
   * the rows filled so far. Null arguments are bound as empty strings by convertBindArgs.
   */
  public synchronized Object[][] newQueryResult(String sql, Object[] args) {
    Object[][] ret = null;
    if (db != null) {
      Cursor cursor = null;
      try {
        cursor = db.rawQuery(sql, convertBindArgs(args));
      } catch (Exception e) {
      }
      if (cursor != null) {
        try {
          int cols = cursor.getColumnCount();
          ret = new Object[cursor.getCount()][cols];

          int rows = 0;
          while (cursor.moveToNext()) {
            for (int i = 0; i < cols; ++i) {
              ret[rows][i] = cursor.getString(i);
            }
            ++rows;
          }
        } catch (Exception e) {
        } finally {
          cursor.close();
        }
      }
    }
    return ret;
  }

  public synchronized void kvSave(String key, String value, long utime, int life) {
    if (db != null) {
      try {
        // REPLACE overwrites any existing row that has the same key, because key is the primary
        // key.
        db.execSQL("REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)", new Object[]{key, value, utime, life});
      } catch (Exception e) {
      }
    }
  }

  /**
   * Stamps the current time in seconds with life -1, so the entry never expires.
   */
  public void kvSave(String key, String value) {
    kvSave(key, value, System.currentTimeMillis() / 1000, -1);
  }

  public void kvSave(String key, String value, int life) {
    kvSave(key, value, System.currentTimeMillis() / 1000, life);
  }

  public void kvSaveInt(String key, int value, int life) {
    kvSave(key, String.valueOf(value), System.currentTimeMillis() / 1000, life);
  }

  public synchronized String newKV(String key) {
    String ret = null;
    if (key != null) {
      if (db != null) {
        Cursor cursor = null;
        try {
          // The current time is formatted into the SQL text while the key is bound. Example: a row
          // saved at 1000 with life 60 is still returned at 1059, but at 1060 the test 1060 > 1060
          // fails and null is returned.
          String sql = LangUtils
              .format("SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)",
                  System.currentTimeMillis() / 1000);
          cursor = db.rawQuery(sql, new String[]{key});
          if (cursor != null && cursor.moveToNext()) {
            ret = cursor.getString(0);
          }
        } catch (Exception e) {
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    }
    return ret;
  }

  public int kvInt(String key, int defValue) {
    // A missing or expired key passes null on to LangUtils.intValue with the default.
    return LangUtils.intValue(newKV(key), defValue);
  }

  public boolean deleteKv(String key) {
    return update("delete from kv where key=?", key);
  }

  public void close() {
    if (db != null)
      db.close();
  }

  @CheckForNull
  public static String[] convertBindArgs(Object[] args) {
    if (args == null)
      return null;

    String[] ret = new String[args.length];
    for (int i = 0; i < args.length; i++) {
      if (args[i] == null) {
        ret[i] = "";
      } else {
        ret[i] = args[i].toString();
      }
    }
    return ret;
  }

  public static Database openMemoryDatabase() {
    return new Database(null, null);
  }

  public static Database openFileDatabase(String filename) {
    return new Database(filename, null);
  }

  /**
   * 删除数据库
   */
  public boolean dropDatabase() {
    // Deletes by file name through the application context and does not close db itself; dropDB in
    // the manager closes it before calling this.
    return EngineManager.getApplicationContext().deleteDatabase(_dbFilename);
  }
}
