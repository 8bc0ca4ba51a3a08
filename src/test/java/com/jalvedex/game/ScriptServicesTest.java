/*
 * Tests the services a game script reaches through GameHttpRequestManager: GET and POST requests,
 * social queries, cancellation, local notifications and touchCallbacks. It also covers JSON and
 * URI conversion, the byte and URL helpers in GameUtils, and PPYSoundPlayer. Every callback
 * receives args as request id, status, payload and param, and func files them by id in answers. A
 * test can therefore wait for a count and then check each request. Engine-backed tests get the
 * manager from runGame, so answers are posted to the main looper and waitFor must pump it.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.utils.LangUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

public class ScriptServicesTest extends EngineTestCase {

  /**
   * Keyed by request id, so two answers reusing an id would collapse into one entry and the
   * awaited count would never be reached.
   */
  private final Map<Integer, Object[]> answers = new HashMap<Integer, Object[]>();
  /**
   * args[0] is the request id; the whole array is kept for the asserts.
   */
  private final ObjNative func = args -> answers.put((Integer) args[0], args);

  /** The value under key in a map that json2java made, whose keys are byte[]. */
  private static Object field(Object map, String key) {
    // byte[] keys compare by identity, so a lookup with a String or a fresh byte[] would miss. The
    // entries are scanned and each key decoded instead, and the test fails when none matches.
    for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
      if (key.equals(LangUtils.utf8_decode(e.getKey()))) {
        return e.getValue();
      }
    }
    throw new AssertionError("no " + key + " in " + map);
  }

  private static String text(Object bytes) {
    return LangUtils.utf8_decode(bytes);
  }

  @Test
  public void scriptRequestsCallBackWithIdStatusPayloadAndParam() throws Exception {
    GameHttpRequestManager http = runGame().http;
    Object param = new Object();

    // The boolean chooses parsing: false hands back the raw bytes, true a converted JSON value.
    // The overload with 5000 takes one extra int before the param.
    int plain = http.add("query.json", false, func, param);
    int json = http.add("query.json", true, func, 5000, null);
    int unparsable = http.add("game.script", true, func, null);
    int missing = http.add("none", false, func, param);
    assertNotNull(http.find(plain));
    // find sees a request only while it is pending; after its callback it returns null.
    waitFor(() -> answers.size() == 4);

    // Ids are handed out from 1 in call order.
    assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(plain, json, unparsable, missing));
    assertArrayEquals(served("query.json"), (byte[]) answers.get(plain)[2]);
    assertSame(param, answers.get(plain)[3]);
    assertEquals(1, answers.get(plain)[1]);
    assertEquals("friends.list", text(field(answers.get(json)[2], "api")));
    // game.script is not JSON, so the parsed request still has status 1 but a null payload.
    // Arrays.asList over the args array compares all four values.
    assertEquals(Arrays.asList(unparsable, 1, null, null), Arrays.asList(answers.get(unparsable)));
    // none is not served: status is 0 and the payload null, but the param still comes back.
    assertEquals(Arrays.asList(missing, 0, null, param), Arrays.asList(answers.get(missing)));
    assertNull(http.find(plain));
  }

  @Test
  public void cancelledRequestNeverCallsBack() throws Exception {
    GameHttpRequestManager http = runGame().http;
    // slow holds its answer until release, so this request is still pending when it is cancelled.
    int id = http.add("slow", false, func, null);

    // cancel returns true only for a pending request; the second call finds nothing.
    assertTrue(http.cancel(id));
    assertFalse(http.cancel(id));
    assertNull(http.find(id));
    // Opening the gate lets the server answer after the cancel. settle gives that answer time to
    // arrive and be posted, yet the callback must still not run.
    release.countDown();
    settle();
    assertTrue(answers.isEmpty());
  }

  @Test
  public void postsSendARawBodyOrFormFields() throws Exception {
    GameHttpRequestManager http = runGame().http;
    HashMap<Object, Object> fields = new HashMap<Object, Object>();
    fields.put(LangUtils.utf8_encode("name"), LangUtils.utf8_encode("a b&c"));

    // A byte[] body goes out as a single data field, percent-encoded byte by byte: '=' becomes %3D
    // and the lone byte 0xFF becomes %FF.
    int raw = http.addPost("echo", true, func, new byte[] {'x', '=', (byte) 0xFF}, 5000, null);
    // A map body is form-encoded: a space becomes + and & becomes %26, unlike uri_encode, which
    // writes %20.
    int form = http.addPost("echo", true, func, fields, 5000, null);
    waitFor(() -> answers.size() == 2);

    assertEquals("data=x%3D%FF", text(field(answers.get(raw)[2], "body")));
    assertEquals("name=a+b%26c", text(field(answers.get(form)[2], "body")));
  }

  @Test
  public void socialQueriesPostTheirParamsAndAnswerConverted() throws Exception {
    GameHttpRequestManager http = runGame().http;
    Map<Object, Object> params = new HashMap<Object, Object>();
    params.put(LangUtils.utf8_encode("level"), 3);
    // QUERY_URL is static and changed below, so its value is restored in finally.
    String queryUrl = EngineConfig.QUERY_URL;
    try {
      EngineConfig.QUERY_URL = "echo";
      int echoed = http.addQuery("scores.top", params, func, "p");
      // Waiting for the echo answer before changing QUERY_URL keeps that request clear of the next
      // value.
      waitFor(() -> answers.size() == 1);
      EngineConfig.QUERY_URL = "none";
      int missing = http.addQuery("scores.top", null, func, null);
      EngineConfig.QUERY_URL = "game.script";
      int unreadable = http.addQuery("scores.top", null, func, null);
      waitFor(() -> answers.size() == 3);

      // params is a HashMap, so only the presence of each field is checked, not their order in the
      // body.
      String body = text(field(answers.get(echoed)[2], "body"));
      assertTrue(body, body.contains("level=3") && body.contains("api=scores.top"));
      assertEquals("p", answers.get(echoed)[3]);
      assertEquals(0, answers.get(missing)[1]);
      // A failed query answers status 0 with an error message as payload, where a failed plain
      // request gives null.
      assertEquals("query failed, HTTP status 404", text(answers.get(missing)[2]));
      assertEquals(0, answers.get(unreadable)[1]);
      // For a response that cannot be read, only a non-empty message is required.
      assertTrue(text(answers.get(unreadable)[2]).length() > 0);
    } finally {
      EngineConfig.QUERY_URL = queryUrl;
    }
  }

  @Test
  public void notificationShowsOnlyWithoutTheGameAndTappingResumesIt() throws Exception {
    ActivityController<CanvasActivity> game = Robolectric.buildActivity(CanvasActivity.class).create();
    GameHttpRequestManager http = game.get().engine.http;
    ShadowNotificationManager notifications =
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    // While the game activity exists, nothing is posted to the system, and the call returns the id
    // passed last, here 5.
    assertEquals(5, http.addNotification("Come back", "Energy is full", 0, 0, 0, func, null, 5));
    // Each round clears touched and re-marks pending callbacks, so the wait ends once no
    // notification is pending any more.
    waitFor(() -> {
      game.get().engine.touched.clear();
      http.touchCallbacks();
      return game.get().engine.touched.isEmpty();
    });
    assertEquals(0, notifications.size());
    // With the activity destroyed, later notifications are posted to the system.
    game.destroy();

    // With a null id a fixed id is used, and it is both returned and used as the system
    // notification id.
    assertEquals(20150702, http.addNotification("Come back", "Energy is full", 0, 0, 0, func, null, null));
    waitFor(() -> notifications.size() == 1);
    Notification shown = notifications.getNotification(20150702);
    assertEquals("Come back", shadowOf(shown).getContentTitle().toString());
    // The tap intent carries the id as notification_id; starting ResumeGameService with it must
    // start the game activity.
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(20150702, tap.getIntExtra("notification_id", 0));
    Robolectric.buildService(ResumeGameService.class, tap).create().startCommand(0, 1);
    assertNotNull(startedGame().engine);

    // With a null id addNotification2 returns 1. Because the count reaches two, it posts under an
    // id different from the first notification.
    assertEquals(1, http.addNotification2("Gift", "A gift waits", 0, 0, 0, null, null, null));
    waitFor(() -> notifications.size() == 2);
  }

  @Test
  public void pendingNotificationsPopEarliestFirstAndClear() {
    // With a null engine the manager only queues notifications, so no looper or activity is
    // involved.
    GameHttpRequestManager http = new GameHttpRequestManager(null);
    ObjNative first = args -> { };
    ObjNative second = args -> { };
    http.addNotification("t", "c", 0, 0, 100, first, null, 9);
    http.addNotification("t", "c", 0, 0, 100, second, null, 9);
    // This call, with -1 in the slot where the others pass 100, returns 0.
    assertEquals(0, http.addNotification("t", "c", 0, 0, -1, first, null, 3));

    // Entries under one id come back in the order they were added, then null once none remain;
    // clearNotifications empties every id.
    assertSame(first, http.popNotitification(9).func);
    assertSame(second, http.popNotitification(9).func);
    assertNull(http.popNotitification(9));
    http.clearNotifications();
    assertNull(http.popNotitification(3));
  }

  @Test
  public void touchCallbacksMarksEveryPendingFuncAndParam() throws Exception {
    GameEngine engine = runGame();
    ObjNative request = args -> { };
    ObjNative query = args -> { };
    ObjNative notification = args -> { };
    Object[] params = {new Object(), new Object(), new Object()};
    String queryUrl = EngineConfig.QUERY_URL;
    // With QUERY_URL at slow, the query stays pending too, so all three callbacks are outstanding
    // when touchCallbacks runs.
    EngineConfig.QUERY_URL = "slow";
    try {
      engine.http.add("slow", false, request, params[0]);
      engine.http.addQuery("scores.top", null, query, params[1]);
      engine.http.addNotification("t", "c", 0, 0, 100, notification, params[2], 4);
    } finally {
      EngineConfig.QUERY_URL = queryUrl;
    }

    // touchCallbacks puts every pending func and its param into engine.touched.
    engine.http.touchCallbacks();

    assertTrue(engine.touched.containsAll(Arrays.asList(request, query, notification)));
    assertTrue(engine.touched.containsAll(Arrays.asList(params)));
  }

  @Test
  public void jsonAndUriConversions() throws Exception {
    // Numbers become ints, with 2.9 truncated to 2; true becomes 1, null stays null, and strings
    // become UTF-8 byte arrays read back through text.
    Object value = GameHttpRequestManager.jsonString2java("{\"a\": [1, 2.9, true, null, \"s\"]}");
    Vector<?> a = (Vector<?>) field(value, "a");
    assertEquals(Arrays.asList(1, 2, 1, null), a.subList(0, 4));
    assertEquals("s", text(a.get(4)));
    // Surrounding whitespace is accepted, while malformed or null input yields null instead of an
    // exception.
    assertEquals(42, GameHttpRequestManager.jsonString2java(" 42 "));
    assertNull(GameHttpRequestManager.jsonString2java("{broken"));
    assertNull(GameHttpRequestManager.jsonString2java(null));

    Map<Object, Object> map = new HashMap<Object, Object>();
    map.put(LangUtils.utf8_encode("k"), new Vector<Object>(Arrays.asList(1, LangUtils.utf8_encode("x\""), null)));
    // byte[] values are written as JSON strings with the quote escaped, and no spaces are added.
    assertEquals("{\"k\":[1,\"x\\\"\",null]}", GameHttpRequestManager.jsonDumps(map));
    assertEquals("\"s\"", GameHttpRequestManager.jsonDumps("s"));

    Map<String, Object> query = new LinkedHashMap<String, Object>();
    query.put("a", 1);
    query.put("b", LangUtils.utf8_encode("x y"));
    query.put("c", null);
    // Pairs are joined with & in map order, a space becomes %20, and null is written as the text
    // null.
    assertEquals("a=1&b=x%20y&c=null", GameHttpRequestManager.uri_encode(query));
    assertEquals("x y/é", GameHttpRequestManager.uri_decode(LangUtils.utf8_encode("x%20y%2F%C3%A9")));
    // Non-ASCII characters are encoded as their UTF-8 bytes, é as C3 A9.
    assertEquals("%C3%A9", GameHttpRequestManager.uri_encode(LangUtils.utf8_encode("é")));
    assertNull(GameHttpRequestManager.uri_encode(null));
  }

  @Test
  public void gameUtilsHelpers() throws Exception {
    // The checksum covers the 9 bytes starting at offset 2, skipping the two dashes, and comes
    // back as a 4-byte array.
    assertArrayEquals(new byte[] {(byte) 0xCB, (byte) 0xF4, 0x39, 0x26},
        GameUtils.crc32(LangUtils.utf8_encode("--123456789"), 2, 9));
    byte[] data = new byte[6];
    // writeInt and readInt round-trip a negative value at an odd offset.
    GameUtils.writeInt(-2, data, 1);
    assertEquals(-2, GameUtils.readInt(data, 1));
    // 258 is 0x00000102, and writing it at offset 2 yields bytes 0 0 1 2, so ints are stored most
    // significant byte first. Resizing to the same length keeps the contents.
    GameUtils.writeInt(258, data, 2);
    assertArrayEquals(new byte[] {0, 0, 1, 2}, GameUtils.resize(Arrays.copyOfRange(data, 2, 6), 4));
    // Growing an array pads it with zeros.
    assertArrayEquals(new int[] {1, 0}, GameUtils.resize(new int[] {1}, 2));

    Map<String, Object> params = new LinkedHashMap<String, Object>();
    params.put("q", "a b");
    params.put("n", null);
    // compositeUrl joins with ? or, when the URL already has a query, with &. Null values become
    // empty, unlike uri_encode, which writes null.
    assertEquals("http://h/p?q=a%20b&n=", GameUtils.compositeUrl("http://h/p", params));
    assertEquals("http://h/p?x=1&q=a%20b&n=", GameUtils.compositeUrl("http://h/p?x=1", params));
    assertEquals("http://h/p", GameUtils.compositeUrl("http://h/p", null));

    // Without a base, url resolves against BASE_URL; with a null base, a string that is not an
    // absolute URL gives null.
    assertEquals(new URL(EngineConfig.BASE_URL, "a/b").toString(), GameUtils.url("a/b").toString());
    assertNull(GameUtils.url("no scheme", null));
    assertTrue(GameUtils.urlEquals(new URL("http://h/a"), GameUtils.url("a", new URL("http://h/"))));
    assertFalse(GameUtils.urlEquals(new URL("http://h/a"), null));
    // True under Robolectric's default connectivity; a null context gives false.
    assertTrue(GameUtils.isNetworkAvailable(app));
    assertFalse(GameUtils.isNetworkAvailable(null));
  }

  @Test
  public void soundPlayerKeepsTheStreamOfAPlayedSound() throws Exception {
    SoundPool pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    // An empty file is enough; only the id returned by load is needed.
    int sound = pool.load(temp.newFile("click.ogg").getPath(), 1);

    // A nonzero play id shows that the constructor starts playback and keeps the stream id it got.
    PPYSoundPlayer player = new PPYSoundPlayer(pool, sound, 0.5f, 1f, 1, -1, 1f);

    assertNotEquals(0, player.getPlayID());
    assertEquals(sound, player.getSoundID());
  }
}
