/*
 * Robolectric tests that drive the Facebook bridge the way the game script does. Each call names a
 * script function as UTF-8 bytes, and handlers registered on the engine record what that function
 * receives. answer reads the recorded result after draining the main looper. Clicking dialog
 * buttons decides each outcome. Graph calls read and write a temp copy of a local graph JSON file,
 * so every test starts from the same friends and an empty history of posts.
 */
package com.dorvaren.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;

import com.facebook.Request;
import com.facebook.Session;
import com.jalvedex.game.EngineTestCase;
import com.jalvedex.game.GameEngine;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * temp and runGame come from EngineTestCase.
 */
public class FacebookTest extends EngineTestCase {

  /**
   * Holds the last arguments each script function received, keyed by function name. answer removes
   * them, so a stale answer can't satisfy a later assertion.
   */
  private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
  private GameEngine engine;

  @Before
  public void runGameWithLocalGraph() throws Exception {
    // Facebook keeps its session, user and pending callbacks in static fields, so they are cleared
    // here; otherwise a sign-in from an earlier test would carry over.
    Session.setActiveSession(null);
    Facebook.facebook_user = null;
    Facebook.callback.clear();
    // A fresh copy per test means posts written by one test are gone in the next.
    Request.graphFile = temp.newFile("graph.json");
    IOUtils.writeBytesToFile(Request.graphFile, IOUtils.dataFromFile(new File("stubs/facebook-graph.json")));
    engine = runGame();
    for (String name : new String[] {"onLogin", "onToken", "onHas", "onOld", "onNew", "onInvite", "onShare", "onSilent"}) {
      // The lambda captures the loop variable, which is effectively final in each pass, so every
      // handler records under its own name.
      engine.functions.put(name, args -> answers.put(name, args));
    }
  }

  private static byte[] b(String text) {
    return LangUtils.utf8_encode(text);
  }

  /** The answer a script function got: its status and, when it has one, its text. */
  private String answer(String name) {
    // Idling the main looper first runs callbacks posted to it, so answers delivered that way are
    // in place before they are read.
    shadowOf(Looper.getMainLooper()).idle();
    Object[] args = answers.remove(name);
    // For example, args {1, bytes of sent} give "1 sent", {0, empty bytes} give "0 ", and the
    // single argument {1} gives "1".
    return args == null ? null : args[0] + (args.length > 1 ? " " + LangUtils.utf8_decode(args[1]) : "");
  }

  private void click(int button) {
    // Clicks a button of the newest dialog, then drains the looper so the listener's effects
    // finish.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void signIn() throws Exception {
    Facebook.loginRequest(b("onLogin"));
    click(AlertDialog.BUTTON_POSITIVE);
    // substring(2) drops the status digit and its space and leaves the user JSON; "1 {...}"
    // becomes "{...}".
    JSONObject user = new JSONObject(answer("onLogin").substring(2));
    assertEquals("1001", user.getString("id"));
    assertEquals("Sam", user.getString("firstname"));
  }

  @Test
  public void appEventsAreLogged() {
    Facebook.buyCoins(b("coins_100"));
    Facebook.buyCurrency(b("4.99"), b("USD"));
    Facebook.buyItem(b("1.5"), b("EUR"), b("sword"), b("weapon"));

    List<String> logged = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
      logged.add(item.msg);
    }
    // Log lines are compared by position, so activation must come first and the three purchases
    // must log in call order.
    assertEquals("activateApp app=100000000000001", logged.get(0));
    assertEquals("coins_100 app=100000000000001", logged.get(1));
    assertEquals("purchase app=100000000000001 value=4.99 currency=USD", logged.get(2));
    // Only the start and one parameter of this line are checked, which leaves the order of its
    // other parameters free.
    assertTrue(logged.get(3), logged.get(3).startsWith("fb_mobile_purchase app=100000000000001 value=1.5"));
    assertTrue(logged.get(3), logged.get(3).contains("fb_content_id=sword"));
  }

  @Test
  public void signInKeepsATokenUntilSignOut() throws Exception {
    signIn();
    Facebook.hasTokenRequest(b("onHas"));
    assertEquals("1", answer("onHas"));
    Facebook.getToken(b("onToken"));
    String token = answer("onToken");
    assertTrue(token, token.startsWith("1 ") && token.length() > 10);

    // The in-memory session and user are cleared without a sign-out. Login then answers at once,
    // without a dialog click, and the same token comes back, showing that the token outlives the
    // session object.
    Session.setActiveSession(null);
    Facebook.facebook_user = null;
    Facebook.loginRequest(b("onLogin"));
    assertTrue(answer("onLogin").startsWith("1 {"));
    Facebook.getToken(b("onToken"));
    assertEquals(token, answer("onToken"));

    // After logoutRequest the token is gone: hasToken answers 0, and getToken answers status 0
    // with empty text.
    Facebook.logoutRequest();
    Facebook.hasTokenRequest(b("onHas"));
    assertEquals("0", answer("onHas"));
    Facebook.getToken(b("onToken"));
    assertEquals("0 ", answer("onToken"));
  }

  @Test
  public void cancelledSignInAnswersFailure() {
    Facebook.loginRequest(b("onLogin"));
    click(AlertDialog.BUTTON_NEGATIVE);

    // "0 " is status 0 with empty text, the same pair SessionStatusCallback sends on a closed
    // session, and no active session is left.
    assertEquals("0 ", answer("onLogin"));
    assertNull(Session.getActiveSession());
  }

  @Test
  public void friendsComeFromTheGraph() throws Exception {
    Facebook.fetchFriendsRequest(b("onOld"));
    // Before sign-in, the friends request fails with status 0 and empty text.
    assertEquals("0 ", answer("onOld"));

    signIn();
    Facebook.fetchFriendsRequest(b("onOld"));
    // fetchFriendsRequest returns the graph's full friend objects, while fetchFriendsRequest2
    // returns only the name and id of each friend, as the exact string shows.
    JSONArray data = new JSONArray(answer("onOld").substring(2));
    assertEquals("Ann", data.getJSONObject(0).getString("first_name"));
    Facebook.fetchFriendsRequest2(b("onNew"));
    assertEquals("1 [{\"name\":\"Ann Friend\",\"id\":\"1002\"},{\"name\":\"Bo Friend\",\"id\":\"1003\"}]", answer("onNew"));
  }

  @Test
  public void inviteSendsOrIsCancelled() throws Exception {
    signIn();
    Facebook.invite(b("1002"), b("Play"), b("Join me"), b("onInvite"));
    // The dialog shows the message argument, not the title.
    assertEquals("Join me", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("1 sent", answer("onInvite"));

    Facebook.invite(b("1002"), b("Play"), b("Join me"), b("onInvite"));
    click(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("0 cancelled", answer("onInvite"));

    // With an empty function name no callback is made, so nothing is recorded even after the
    // positive click.
    Facebook.invite(b("1002"), b("Play"), b("Join me"), b(""));
    click(AlertDialog.BUTTON_POSITIVE);
    assertNull(answer("onInvite"));
  }

  @Test
  public void shareFallsBackToTheFeedDialog() {
    Facebook.share(b("High score"), b("I scored 90"), b("http://game/"), b(""), b("onShare"));
    // No sign-in is needed here: the toast "share:" appears first, then the feed dialog shows the
    // title argument.
    assertEquals("share:", ShadowToast.getTextOfLatestToast());
    assertEquals("High score", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("1 sent", answer("onShare"));
  }

  @Test
  public void shareSilenceAsksToPublishThenPosts() throws Exception {
    Facebook.shareSilence(b("t"), b("d"), b(""), b(""), b("onSilent"));
    // Without a sign-in, silent sharing fails at once with "0 failed".
    assertEquals("0 failed", answer("onSilent"));

    signIn();
    Facebook.shareSilence(b("High score"), b("I scored 90"), b("http://game/"), b(""), b("onSilent"));
    // The first silent share after sign-in gives no answer until the publish permission dialog is
    // accepted.
    assertNull(answer("onSilent"));
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("1 sent", answer("onSilent"));
    // Accepting adds publish_actions to the session, so the next silent share posts without
    // another dialog.
    assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));

    Facebook.shareSilence(b("Again"), b("d"), b(""), b(""), b("onSilent"));
    assertEquals("1 sent", answer("onSilent"));
    JSONArray feed = new JSONObject(LangUtils.utf8_decode(IOUtils.dataFromFile(Request.graphFile)))
        .getJSONObject("/me/feed").getJSONArray("data");
    // Posts are appended in order: the first keeps its link, and the second, sent with an empty
    // link, has no link field.
    assertEquals("http://game/", feed.getJSONObject(0).getString("link"));
    assertFalse(feed.getJSONObject(1).has("link"));
  }

  @Test
  public void printHashKeyToastsTheSignatureHash() throws Exception {
    String pkg = engine.cache.getContext().getPackageName();
    // A fixed signature is put into the shadow package manager's info for this package, so the
    // expected hash can be computed here.
    Signature signature = new Signature("0a0b0c");
    shadowOf(engine.cache.getContext().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
        new Signature[] {signature};

    Facebook.printHashKey(pkg);
    // The expected text is hashKey: followed by the Base64 of the SHA-1 digest of the signature
    // bytes, including the trailing newline that Base64.DEFAULT adds.
    byte[] sha = MessageDigest.getInstance("SHA").digest(signature.toByteArray());
    assertEquals("hashKey:" + Base64.encodeToString(sha, Base64.DEFAULT), ShadowToast.getTextOfLatestToast());

    // An unknown package is reported by the toast NameNotFound: rather than by an exception.
    Facebook.printHashKey("no.such.app");
    assertEquals("NameNotFound:", ShadowToast.getTextOfLatestToast());
  }
}
