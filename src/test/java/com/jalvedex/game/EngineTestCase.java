/*
 * Base for Robolectric tests that need a live game server. Before each test it copies every
 * regular file under stubs/server into a temporary folder, serves that copy from a GameServer on a
 * free port, adds an echo and a slow endpoint, and points EngineConfig.BASE_URL at the server.
 * After each test it opens the slow gate and stops the server. Subclasses drive the engine through
 * helpers that pump the main looper until a condition holds, let late answers land, or build the
 * CanvasActivity the launcher asked to start.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.server.GameServer;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the engine against the stand-in game server on a free port, serving a copy of
 * stubs/server. Besides its files, the server answers "echo" with {"body": the posted body}, and
 * "slow" only once release is counted down.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestCase {

  /**
   * Each test gets its own server directory, deleted afterwards, so a test may delete or add
   * served files without affecting others.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  protected Application app;
  protected File serverDir;
  protected GameServer server;
  /**
   * One-shot gate for /slow: requests to it stay in flight until a test or stopServer counts this
   * down, so a test can inspect or cancel them meanwhile.
   */
  protected final CountDownLatch release = new CountDownLatch(1);

  @Before
  public void startServer() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Files are copied under their path relative to stubs/server, so stubs/server/images/box.png
    // is served from serverDir/images/box.png.
    serverDir = temp.newFolder("server");
    Path from = Paths.get("stubs/server");
    try (Stream<Path> files = Files.walk(from)) {
      // Files.walk also yields directories, hence the filter; the method reference cast to
      // Iterable lets the stream's iterator feed a for-each loop, and try-with-resources closes
      // the walk.
      for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        IOUtils.writeBytesToFile(new File(serverDir, from.relativize(f).toString()), Files.readAllBytes(f));
      }
    }
    // Port 0 lets the system choose a free port; getPort reports the one actually bound.
    server = new GameServer(serverDir, 0);
    // echo answers with the request body decoded as UTF-8 and quoted as a JSON string, so posting
    // a=1 answers {"body":"a=1"}. The length is sent up front, giving a fixed-length response.
    server.server.createContext("/echo", exchange -> {
      String body = LangUtils.utf8_decode(IOUtils.dataFromStream(exchange.getRequestBody()));
      byte[] answer = LangUtils.utf8_encode("{\"body\":" + JSONObject.quote(body) + "}");
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.server.createContext("/slow", exchange -> {
      try {
        // The wait is capped so a server thread is never held past five seconds, even if nothing
        // counts the gate down.
        release.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // answer anyway
      }
      // 4 is the byte length of the word late.
      exchange.sendResponseHeaders(200, 4);
      exchange.getResponseBody().write(LangUtils.utf8_encode("late"));
      exchange.close();
    });
    // BASE_URL is set after EngineManager.init, so every relative URL the engine builds resolves
    // against this server's root.
    EngineManager.init(app);
    EngineConfig.BASE_URL = new URL("http://127.0.0.1:" + server.getPort() + "/");
    // These static fields outlive a single test, so they are reset here before each one.
    CanvasActivity.instance = null;
    GameCache.startAfterUpdate = true;
  }

  @After
  public void stopServer() {
    // Counting down first lets any /slow handler still waiting answer before the server stops.
    release.countDown();
    server.stop();
  }

  /**
   * Reads the served copy, so expected bytes are exactly what the server sends.
   */
  protected byte[] served(String path) throws IOException {
    return Files.readAllBytes(new File(serverDir, path).toPath());
  }

  protected GameCache newCache() {
    // Every call builds a new GameCache over the same CACHE_DIR, so data saved through one
    // instance is seen by later ones.
    GameCache cache = new GameCache(CanvasActivity.CACHE_DIR, app);
    cache.initCache();
    return cache;
  }

  /** Runs the main looper's tasks until done, for five seconds at most. */
  protected static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Each round idles the main looper first, so callbacks posted from network threads run before
    // done is checked. Rounds are 10 ms apart, and the assertion fails once 5000 ms have passed
    // without done becoming true.
    for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  /** Lets late answers arrive, then runs what they posted. */
  protected static void settle() throws InterruptedException {
    // A fixed wait rather than a condition, for tests that expect nothing to happen and so have
    // nothing to poll for.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for the game to be started, and creates it as the system would. */
  protected CanvasActivity startedGame() throws InterruptedException {
    Intent[] started = new Intent[1];
    // getNextStartedActivity consumes the recorded intent, so the lambda keeps it in the array for
    // the checks that follow.
    waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertEquals(CanvasActivity.class.getName(), started[0].getComponent().getClassName());
    // Robolectric only records the start request; building the activity with that intent runs
    // onCreate as a real launch would.
    return Robolectric.buildActivity(CanvasActivity.class, started[0]).create().get();
  }

  protected GameEngine runGame() {
    // Built without an intent, create alone must still give the activity an engine.
    CanvasActivity game = Robolectric.buildActivity(CanvasActivity.class).create().get();
    assertNotNull(game.engine);
    return game.engine;
  }
}
