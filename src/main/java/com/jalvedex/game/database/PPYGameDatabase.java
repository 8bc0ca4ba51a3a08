/*
 * A Database subclass that stores kv values as blobs serialized with LangUtils.dumps and reads
 * them back with LangUtils.loads, so any object can be saved under a key. Every new instance takes
 * the static context set through setContext, and a null context falls back to the application
 * context in Database. Text reads go through kvGet and return a value only when it deserializes to
 * a String. The best score is kept under a fixed key.
 */
package com.jalvedex.game.database;

import android.content.Context;
import android.database.Cursor;

import com.jalvedex.utils.LangUtils;

public class PPYGameDatabase extends Database {
    public static Context context = null;

    /**
     * The manager uses these values as scopes; only ATTR_GLOBAL_PUBLIC (1) gives a file shared
     * across users.
     */
    static public class ATTR
    {
        static public final int ATTR_USER_PRIVATE         =       (0);
        static public final int ATTR_GLOBAL_PUBLIC        =       (1);
        static public final int ATTR_USER_PUBLIC          =       (1<<1);
        static public final int ATTR_GLOBAL_PRIVATE       =       (1<<1|1);
    }

    public PPYGameDatabase(String dbFileName) {
        super(dbFileName, context);
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public int getBestScore() {
        return kvInt("__bestscore__", 0);
    }

    /**
     * Writes only when the new score is strictly higher. Example: with a stored score of 50,
     * passing 40 writes nothing and returns 50.
     */
    public int setBestScore(int newScore) {
        int oscore = getBestScore();
        if (oscore < newScore) {
            kvSaveInt("__bestscore__", newScore, -1);
        }
        return Math.max(oscore, newScore);
    }

    @Override
    public int kvInt(String key, int def) {
        String v = newKV(key);
        return LangUtils.intValue(v, def);
    }


    @Override
    protected void createInitialTables() {
        // The value column is declared blob rather than text so that serialized bytes can be
        // stored.
        createTable("create table if not exists kv (key text, value blob, utime integer, life integer, primary key(key))");
    }

    public synchronized void kvSaveObject(String key, Object value, long utime, int life) {
        if (db != null) {
            try {
                db.execSQL("REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)", new Object[]{
                        key, LangUtils.dumps(value), utime, life});
            } catch (Exception e) {
            }
        }
    }

    public synchronized void kvSaveObject(String key, Object value) {
        kvSaveObject(key, value, System.currentTimeMillis() / 1000, -1);
    }

    /**
     * Overriding this also sends the inherited kvSave(key, value), kvSave(key, value, life) and
     * kvSaveInt through serialization, so kvInt can read back what kvSaveInt wrote.
     */
    public synchronized void kvSave(String key, String value, long utime, int life) {
        kvSaveObject(key, value, utime, life);
    }

    /**
     * Returns null for a missing or expired key and for any stored value that is not a String.
     */
    @Override
    public synchronized String newKV(String key) {
        Object obj = kvGet(key);
        if (obj instanceof String)
            return (String) obj;
        else
            return null;
    }

    public synchronized Object kvGet(String key) {
        byte[] bytes = null;
        if (key != null) {
            if (db != null) {
                Cursor cursor = null;
                try {
                    // Uses the same expiry filter as Database.newKV, with the current time in
                    // seconds formatted into the SQL.
                    String sql = LangUtils.format("SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)", System.currentTimeMillis() / 1000);
                    cursor = db.rawQuery(sql, new String[]{key});
                    if (cursor != null && cursor.moveToNext()) {
                        bytes = cursor.getBlob(0);
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        if (bytes != null)
            return LangUtils.loads(bytes);
        else
            return null;
    }
}
