/*
 * Tests Database, PPYGameDatabase and PPYGameDatabaseManager. Database offers SQL and a key-value
 * store with a life per row. The SQL side covers create, update with bound args, count, and
 * queries returned as rows of strings. Failures come back as false, -1 or null instead of
 * throwing. The manager caches databases by name and attribute, and per-user files depend on the
 * session uid. The @After therefore resets uid and clears the manager, so no state crosses tests.
 */
package com.jalvedex.game.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

  private Application app;
  /**
   * In seconds, as the expiry cases need it: a row saved 100 s ago with life 60 has expired.
   */
  private final long now = System.currentTimeMillis() / 1000;

  @Before
  public void init() {
    app = RuntimeEnvironment.getApplication();
    EngineManager.init(app);
  }

  @After
  public void signOut() {
    EngineManager.getGameSession().uid = 0;
    PPYGameDatabaseManager.getInstance().clear();
  }

  @Test
  public void fileAndMemoryDatabasesRunSqlAndKv() {
    Database file = Database.openFileDatabase("t.db");
    // The same checks run on both kinds of database, so file and memory databases must behave
    // alike.
    for (Database db : new Database[] {file, Database.openMemoryDatabase()}) {
      assertTrue(db.createTable("create table s (name text, score integer)"));
      assertTrue(db.update("insert into s values (?, ?)", "ann", 5));
      assertTrue(db.update("insert into s values (?, ?)", "bo", 7));
      db.setSynchronousLevel(1);
      assertEquals(2, db.countForTable("s"));
      Object[][] rows = db.newQueryResult("select name, score from s where score > ? order by score", new Object[] {4});
      // Query values come back as strings, 5 as "5", whatever the column type.
      assertArrayEquals(new Object[][] {{"ann", "5"}, {"bo", "7"}}, rows);
      db.kvSave("k", "v");
      assertEquals("v", db.newKV("k"));
      db.kvSaveInt("n", 12, -1);
      assertEquals(12, db.kvInt("n", 0));
      assertTrue(db.deleteKv("k"));
      assertNull(db.newKV("k"));
    }
    assertTrue(Database.openMemoryDatabase().isMemory());
    // Reopening t.db after close still finds both rows, and dropDatabase then deletes its file.
    file.close();
    assertEquals(2, Database.openFileDatabase("t.db").countForTable("s"));
    assertTrue(file.dropDatabase());
    assertFalse(app.getDatabasePath("t.db").exists());
  }

  @Test
  public void kvRowsExpireAfterTheirLife() {
    Database db = Database.openMemoryDatabase();
    // Expiry is at start plus life: now-100+60 is 40 s ago, so gone has expired, while alive lasts
    // until now+50. The zero row reaches its limit at exactly now and already reads as null. Life
    // -1 never expires, even with start 0.
    db.kvSave("gone", "v", now - 100, 60);
    db.kvSave("alive", "v", now - 10, 60);
    db.kvSave("forever", "v", 0, -1);
    db.kvSave("zero", "v", now, 0);
    db.kvSave("text", "abc");

    assertNull(db.newKV("gone"));
    assertEquals("v", db.newKV("alive"));
    assertEquals("v", db.newKV("forever"));
    assertNull(db.newKV("zero"));
    // A value that is not a number gives back the default.
    assertEquals(-1, db.kvInt("text", -1));
    assertNull(db.newKV(null));
  }

  @Test
  public void failingSqlIsAnsweredWithFalseMinusOneOrNull() {
    Database db = Database.openMemoryDatabase();
    assertFalse(db.createTable("create nonsense"));
    assertFalse(db.update("insert into missing values (?)", 1));
    assertEquals(-1, db.countForTable("missing"));
    assertNull(db.newQueryResult("select * from missing", null));
  }

  @Test
  public void gameDatabaseKeepsBestScoreAndObjects() {
    PPYGameDatabase db = new PPYGameDatabase("g.db");
    // The best score only rises: 50 is kept, 40 leaves 50, and 60 replaces it. Each call returns
    // the stored best.
    assertEquals(50, db.setBestScore(50));
    assertEquals(50, db.setBestScore(40));
    assertEquals(60, db.setBestScore(60));
    assertEquals(60, db.getBestScore());

    Map<Object, Object> value = new HashMap<Object, Object>();
    value.put(LangUtils.utf8_encode("items"), new Vector<Object>(Arrays.asList(1, "s", null)));
    // Values saved with kvSaveObject are read back with kvGet, which rebuilds the map with keys as
    // bytes, while newKV returns null for them. Expiry applies to them the same way.
    db.kvSaveObject("save", value);
    db.kvSaveObject("old", 1, now - 100, 60);

    Map<?, ?> loaded = (Map<?, ?>) db.kvGet("save");
    Map.Entry<?, ?> entry = loaded.entrySet().iterator().next();
    assertEquals("items", LangUtils.utf8_decode(entry.getKey()));
    assertEquals(Arrays.asList(1, "s", null), entry.getValue());
    assertNull(db.kvGet("old"));
    assertNull(db.newKV("save"));
  }

  @Test
  public void managerOpensGlobalAndPerUserDatabases() {
    EngineManager.getGameSession().uid = 42;
    PPYGameDatabaseManager manager = PPYGameDatabaseManager.getInstance();
    String md5 = IOUtils.md5("scores");

    // Ids are game.<md5 of the name>.db for global and game.<uid>.<md5>.db for user-private, so
    // uid 42 gives game.42.<md5>.db.
    PPYGameDatabase global = manager.openDatabase("scores", PPYGameDatabase.ATTR.ATTR_GLOBAL_PUBLIC);
    PPYGameDatabase user = manager.openDatabase("scores", PPYGameDatabase.ATTR.ATTR_USER_PRIVATE);
    assertEquals("game." + md5 + ".db", global.getDbId());
    assertEquals("game.42." + md5 + ".db", user.getDbId());
    assertSame(user, manager.findDatabase("scores", PPYGameDatabase.ATTR.ATTR_USER_PRIVATE));
    // Reopening the same name and attribute returns the cached instance.
    assertSame(global, manager.openDatabase("scores", PPYGameDatabase.ATTR.ATTR_GLOBAL_PUBLIC));
    assertTrue(app.getDatabasePath(user.getDbId()).exists());

    user.setBestScore(9);
    // dropDB discards the database and its cached instance, so reopening gives a new, empty one
    // with best score 0.
    manager.dropDB(user);
    PPYGameDatabase fresh = manager.openDatabase("scores", PPYGameDatabase.ATTR.ATTR_USER_PRIVATE);
    assertNotSame(user, fresh);
    assertEquals(0, fresh.getBestScore());

    // clear discards the singleton, so getInstance builds a new manager that knows no databases.
    manager.clear();
    assertNotSame(manager, PPYGameDatabaseManager.getInstance());
    assertNull(PPYGameDatabaseManager.getInstance().findDatabase("scores", PPYGameDatabase.ATTR.ATTR_GLOBAL_PUBLIC));
  }
}
