/*
 * Tests the start path and GameCache. LauncherActivity checks the cached script against the
 * server's game.script.md5 and downloads the script when they differ. It stores the script under
 * SCRIPT_NAME and starts CanvasActivity with it. When the update fails, it starts from the cached
 * script, or, with none cached, shows a warning whose OK finishes the launcher. The cache tests
 * cover the key-to-file layout, bundled assets under game-resources, and resources and tables
 * fetched from the server and reported to the engine by key with a status.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.File;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartAndCacheTest extends EngineTestCase {

  @Test
  public void startDownloadsAChangedScriptAndRunsIt() throws Exception {
    // A cached script that differs from the served one forces a download.
    newCache().saveBytesWithKey(EngineConfig.SCRIPT_NAME, LangUtils.utf8_encode("old script"));

    Robolectric.buildActivity(LauncherActivity.class).create();

    // startedGame pumps the main looper until the launcher asks to start the game, so the download
    // and the cache write are done by then.
    assertArrayEquals(served("game.script"), startedGame().engine.script);
    assertArrayEquals(served("game.script"), newCache().loadBytesWithKey(EngineConfig.SCRIPT_NAME));
  }

  @Test
  public void startWithTheServersScriptCachedNeedsNoDownload() throws Exception {
    newCache().saveBytesWithKey(EngineConfig.SCRIPT_NAME, served("game.script"));
    // With the served script deleted any download would fail, so the game can only start from the
    // cache, whose md5 matches.
    assertTrue(new File(serverDir, "game.script").delete());

    Robolectric.buildActivity(LauncherActivity.class).create();

    // IOUtils.md5 of the script the engine holds must equal the text of the published md5 file.
    assertArrayEquals(served("game.script.md5"), LangUtils.utf8_encode(IOUtils.md5(startedGame().engine.script)));
  }

  @Test
  public void updateFromAGivenUrlSignsWithTheCachedScript() throws Exception {
    GameCache cache = newCache();
    byte[] old = LangUtils.utf8_encode("old script");
    cache.saveBytesWithKey(EngineConfig.SCRIPT_NAME, old);
    AtomicReference<String> query = new AtomicReference<String>();
    // Records the query string of the request made for the script under the updates/ base.
    server.server.createContext("/updates/" + EngineConfig.SCRIPT_NAME, exchange -> {
      query.set(exchange.getRequestURI().getQuery());
      byte[] script = served("game.script");
      exchange.sendResponseHeaders(200, script.length);
      exchange.getResponseBody().write(script);
      exchange.close();
    });
    ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class);

    // With an explicit base, the script is fetched from that base plus SCRIPT_NAME with sig set to
    // the md5 of the cached script, and the game is started from the launcher given.
    cache.checkScriptUpdate(new URL(EngineConfig.BASE_URL, "updates/"), launcher.get());

    assertArrayEquals(served("game.script"), startedGame().engine.script);
    assertEquals("sig=" + IOUtils.md5(old), query.get());
  }

  @Test
  public void failedUpdateWithoutScriptWarnsAndOkQuits() throws Exception {
    // With no server and no cached script, the update fails and there is nothing to start.
    server.stop();
    ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).create();

    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Warning", shadowOf(dialog).getTitle().toString());
    assertEquals(RR.getString("checkin_connection_fail"), shadowOf(dialog).getMessage().toString());
    assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // OK finishes the launcher without starting anything.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    waitFor(() -> launcher.get().isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void failedUpdateFromAGivenUrlWarnsOnlyWithoutAScript() throws Exception {
    URL none = new URL(EngineConfig.BASE_URL, "none/");
    // The first call has no cached script, so the 404 from none/ shows a warning.
    newCache().checkScriptUpdate(none, Robolectric.buildActivity(LauncherActivity.class).get());
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();

    newCache().saveBytesWithKey(EngineConfig.SCRIPT_NAME, LangUtils.utf8_encode("cached script"));
    // With a cached script and setStartMode(false), the same failure shows no new dialog and
    // starts nothing, so the latest dialog is still the first one.
    GameCache.setStartMode(false);
    newCache().checkScriptUpdate(none, Robolectric.buildActivity(LauncherActivity.class).get());
    // settle rather than waitFor, since the expected outcome is that nothing happens.
    settle();
    assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void failedUpdateWithACachedScriptStillStarts() throws Exception {
    newCache().saveBytesWithKey(EngineConfig.SCRIPT_NAME, LangUtils.utf8_encode("cached script"));
    server.stop();

    Robolectric.buildActivity(LauncherActivity.class).create();

    // With the server down, the cached bytes reach the engine unchanged.
    assertEquals("cached script", LangUtils.utf8_decode(startedGame().engine.script));
  }

  @Test
  public void cacheStoresByKeyInTwoLetterFolders() throws Exception {
    GameCache cache = newCache();
    // A key is stored in a file named by its md5, inside a folder named by the md5's first two
    // characters; an md5 starting with ab lives at ab/<md5>.
    String md5 = IOUtils.md5("a/b.png");
    File flat = new File(cache.getCacheDir(), md5);
    // A file written directly in the cache dir is still found by key, and loading it moves it into
    // its two-character folder.
    assertTrue(IOUtils.writeBytesToFile(flat, LangUtils.utf8_encode("flat")));

    assertEquals("flat", LangUtils.utf8_decode(cache.loadBytesWithKey("a/b.png")));
    File moved = cache.getCacheFile("a/b.png");
    assertEquals(new File(new File(cache.getCacheDir(), md5.substring(0, 2)), md5), moved);
    assertTrue(moved.isFile());
    assertFalse(flat.exists());

    assertTrue(cache.saveBytesWithKey("k", LangUtils.utf8_encode("v")));
    assertEquals("v", LangUtils.utf8_decode(cache.loadBytesWithKey("k")));
    // getUriPath reverses getRelativeFile for a relative path, and null gives an empty string.
    assertEquals("x/y", cache.getUriPath(cache.getRelativeFile("x/y")));
    assertEquals("", cache.getUriPath(null));

    // clearCache removes the entries but keeps the directory itself.
    cache.clearCache();
    assertNull(cache.loadBytesWithKey("k"));
    assertTrue(cache.getCacheDir().isDirectory());
  }

  @Test
  public void bundledAssetsAreFoundByKey() throws Exception {
    GameCache cache = newCache();
    String asset = "game-resources/ui/button.png";
    byte[] bytes = IOUtils.dataFromStream(app.getAssets().open(asset));

    // Dot segments are resolved and the name is rooted at game-resources, so both inputs end up
    // under game-resources/.
    assertEquals(asset, GameCache.normalizeAssetName("../ui/./button.png"));
    assertEquals("game-resources/logo", GameCache.normalizeAssetName("logo"));
    assertNotNull(cache.bundleFD("ui/button.png"));
    assertNull(cache.bundleFD("ui/none.png"));
    assertEquals(asset, cache.getFullPath("ui/button.png"));
    assertNull(cache.getFullPath("ui/none.png"));
    assertArrayEquals(bytes, cache.data("ui/button.png"));
    assertTrue(cache.isFile(asset) && cache.isInAssets(asset) && cache.exist(asset));
    assertTrue(cache.isDirectory("game-resources/ui") && cache.exist("game-resources"));
    assertFalse(cache.isFile("game-resources/ui"));
    // A bundled asset cannot be expired, so expireResource returns false.
    assertFalse(cache.expireResource("ui/button.png"));

    // A cached copy under the same key takes precedence over the bundled asset for both
    // getFullPath and data.
    cache.saveBytesWithKey("ui/button.png", LangUtils.utf8_encode("newer"));
    assertEquals(cache.getCacheFile("ui/button.png").getAbsolutePath(), cache.getFullPath("ui/button.png"));
    assertEquals("newer", LangUtils.utf8_decode(cache.data("ui/button.png")));
  }

  @Test
  public void requestedResourcesAreCachedAndAnswered() throws Exception {
    GameEngine engine = runGame();
    GameCache cache = engine.cache;

    // requestResource returns true whenever it starts a fetch, even for a missing file. The engine
    // later gets the key with status 1 on success and 0 on failure.
    assertTrue(cache.requestResource("images/box.png"));
    assertTrue(cache.requestResource("images/none.png"));
    waitFor(() -> engine.responses.size() == 2);

    assertEquals(1, (int) engine.responses.get("images/box.png"));
    assertEquals(0, (int) engine.responses.get("images/none.png"));
    assertArrayEquals(served("images/box.png"), cache.data("images/box.png"));
    // Once cached, no new request is started and the call returns false.
    assertFalse(cache.requestResource("images/box.png"));
    // resourceImage decodes the cached bytes into a Bitmap; box.png is 8 pixels wide.
    assertEquals(8, ((Bitmap) cache.resourceImage("images/box.png")).getWidth());
    assertTrue(cache.expireResource("images/box.png"));
    assertFalse(cache.existResource("images/box.png"));

    // A second request for a pending key returns false. clearRequest drops the pending one, so its
    // late answer never reaches engine.responses.
    assertTrue(cache.requestResource("slow"));
    assertFalse(cache.requestResource("slow"));
    cache.clearRequest();
    release.countDown();
    settle();
    assertNull(engine.responses.get("slow"));
  }

  @Test
  public void resourceTablesAreDownloadedAndAdded() throws Exception {
    GameEngine engine = runGame();

    // A downloaded table is reported by adding its key to resTables, and a failed one through
    // responses with status 0, so the wait needs both.
    assertTrue(engine.cache.addResTableRequest("tables/resources.tbl"));
    assertTrue(engine.cache.addResTableRequest("tables/none.tbl"));
    waitFor(() -> engine.resTables.size() == 1 && engine.responses.size() == 1);

    assertEquals("tables/resources.tbl", engine.resTables.get(0));
    assertArrayEquals(served("tables/resources.tbl"), engine.cache.data("tables/resources.tbl"));
    assertEquals(0, (int) engine.responses.get("tables/none.tbl"));
  }
}
