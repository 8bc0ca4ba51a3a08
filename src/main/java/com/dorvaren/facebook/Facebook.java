/*
 * Connects a game engine to the Facebook Android SDK for login, token checks, friend lists,
 * invites, sharing, feed posts and app event logging. Engine-facing methods take UTF-8 byte
 * arrays, store the engine's callback name in the shared callback map under a fixed key, and then
 * start an SDK action. When the SDK answers, the name is removed from the map and an engine call
 * is queued through EngineManager with a status int and a UTF-8 encoded string. Because each key
 * holds one name and is removed on reply, a second request of the same kind before the reply
 * overwrites the first, and each stored name is called at most once. Session access goes through
 * get_or_init_Session, which builds a new session with the app id from game.config when the active
 * one is missing, closed or expired.
 */
package com.dorvaren.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	/**
	 * Maps each request key below to the engine function name to call back. A name is put when a
	 * request starts and removed when its reply is sent, so a reply whose key has no name is
	 * silently dropped.
	 */
	public static Map<String, String> callback = new HashMap<String, String>();
	/**
	 * Set only by share when a callback name was given; onActivityResult forwards to it only while
	 * it is non-null.
	 */
	private static UiLifecycleHelper uiHelper;
	private static FacebookDialog.Callback shareDialogCallback;
	/**
	 * Null until initLogInstance runs. buyCoins, buyCurrency and buyItem dereference it without a
	 * check, so initLogInstance must be called first.
	 */
	public static AppEventsLogger log_instance;
	public static Session currentSession;
	/**
	 * Passed as the status callback of the interactive session opens in login, so it receives the
	 * session's state changes after the login UI finishes.
	 */
	static SessionStatusCallback statusCallback = new SessionStatusCallback();

	static final int IS_POKER_LOGIN = 0;

	/**
	 * One key per request kind, so requests of different kinds can wait for replies at the same
	 * time. The two friend fetches use separate keys and separate reply methods.
	 */
	static final String LOGIN_CALLBACK = "login_callback";
	static final String HAS_TOKEN_CALLBACK = "has_token_callback";
	static final String GET_TOKEN_CALLBACK = "get_token_callback";
	static final String FETCHFRIENDS_CALLBACK = "fetch_friends_callback";
	static final String FETCHFRIENDS_CALLBACK_OLD = "fetch_friends_callback_old";
	static final String INVITE_CALLBACK = "invite_callback";
	static final String SHARE_CALLBACK = "share_callback";
	static final String SHARE_CALLBACK_SILENCE = "share_callback_silence";
	/**
	 * Filled lazily by getAPPID and reused afterwards.
	 */
	private static String APPID;

	/**
	 * With a null or empty appid, the logger and activation use the SDK's default application id;
	 * otherwise both use the given id. The appid value is also written to the error log.
	 */
	public static void initLogInstance(Context ctx, String appid) {
		Log.e("fb---appid:", String.valueOf(appid));
		if (appid == null || LangUtils.isEmpty(appid)) {
			log_instance = AppEventsLogger.newLogger(ctx);
			AppEventsLogger.activateApp(ctx);
		} else {
			log_instance = AppEventsLogger.newLogger(ctx, appid);
			AppEventsLogger.activateApp(ctx, appid);
		}
	}

	/**
	 * Keeps the active session unless it is null, closed, or its expiration date is already past.
	 * A replacement is only built and made active; it is not opened, so callers open it
	 * themselves. Building one needs CanvasActivity.instance and the id from getAPPID.
	 */
	static Session get_or_init_Session() {
		Session session = Session.getActiveSession();

		if (session == null || session.getState().isClosed() || session.getExpirationDate().before(new Date())) {
			session = new Session.Builder(CanvasActivity.instance).setApplicationId(getAPPID()).build();
			Session.setActiveSession(session);
		}
		return session;
	}

	public static void appLogin() {
	}

	/**
	 * The decoded text itself is the logged event name; no value or parameters are attached.
	 */
	public static void buyCoins(byte[] price) {
		log_instance.logEvent(LangUtils.utf8_decode(price));
	}

	/**
	 * The price must parse as a BigDecimal, for example "4.99", and the currency must be a code
	 * known to Currency.getInstance, for example "USD". Otherwise NumberFormatException or
	 * IllegalArgumentException propagates to the caller, because neither is caught here.
	 */
	public static void buyCurrency(byte[] price, byte[] currency) {
		log_instance.logPurchase(new BigDecimal(LangUtils.utf8_decode(price)),
				Currency.getInstance(LangUtils.utf8_decode(currency)));
	}

	/**
	 * Logs one standard purchase event whose value is the decoded price as a double.
	 * Double.valueOf throws on non-numeric text. The item count is fixed at 1 whatever the item.
	 */
	public static void buyItem(byte[] price, byte[] currency, byte[] itemId, byte[] itemType) {
		Bundle parameters = new Bundle();
		parameters.putString("fb_currency", LangUtils.utf8_decode(currency));
		parameters.putInt("fb_num_items", 1);
		parameters.putString("fb_content_type", LangUtils.utf8_decode(itemType));
		parameters.putString("fb_content_id", LangUtils.utf8_decode(itemId));
		log_instance.logEvent("fb_mobile_purchase", Double.valueOf(LangUtils.utf8_decode(price)),
				parameters);
	}

	/**
	 * The callback name must be stored before login runs, because login may reply at once, for
	 * example from the cached user in fetchUserInfo.
	 */
	public static void loginRequest(byte[] inputCallback) {
		callback.put(LOGIN_CALLBACK, LangUtils.utf8_decode(inputCallback));
		login();
	}

	/**
	 * Delivers the status and the user JSON text, encoded as UTF-8 bytes, to the name stored under
	 * the login key.
	 */
	public static void loginResponse(int success, String result) {

		response(LOGIN_CALLBACK, new Object[] { success, LangUtils.utf8_encode(result) });
	}

	public static void logoutRequest() {
		logout();
	}

	/**
	 * Replies 1 when the session holds a cached token (CREATED_TOKEN_LOADED) or is already open,
	 * and 0 otherwise. It never opens the session, so no login UI appears. The reply is sent
	 * synchronously, after the name was stored.
	 */
	public static void hasTokenRequest(byte[] inputCallback) {
		callback.put(HAS_TOKEN_CALLBACK, LangUtils.utf8_decode(inputCallback));
		Session session = get_or_init_Session();

		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
			Log.e("fb---hasTokenRequest:", "00000");
		if (session.isOpened())
			Log.e("fb---hasTokenRequest:", "11111");
		response(HAS_TOKEN_CALLBACK,
				new Object[] { session.getState().equals(SessionState.CREATED_TOKEN_LOADED) || session.isOpened() ? 1
						: 0 });
	}

	/**
	 * For each signing certificate of the package it takes the SHA digest of the certificate
	 * bytes, Base64-encodes it and appends it to one string. Base64.DEFAULT ends each hash with a
	 * line break, so the concatenated hashes end up on separate lines of the log and the toast. A
	 * failure shows a toast instead of throwing.
	 */
	public static void printHashKey(String packname) {
		try {
			PackageInfo info = CanvasActivity.instance.getPackageManager().getPackageInfo(
					packname,PackageManager.GET_SIGNATURES);
			String keyHashes = "";
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.w("KeyHash:", keyHash);
				keyHashes += keyHash;
			}
			Log.e("fb--KeyHash:", keyHashes);
			Toast.makeText(CanvasActivity.instance, "hashKey:" + keyHashes, Toast.LENGTH_LONG).show();
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(CanvasActivity.instance, "NameNotFound:", Toast.LENGTH_LONG).show();
		} catch (NoSuchAlgorithmException e) {
			Toast.makeText(CanvasActivity.instance, "NoSuchAlgorithm:", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Replies [1, token] only when the session is token-loaded or open and the token is non-null.
	 * Every other path, including any exception while reading the session, replies [0, ""], so the
	 * engine always receives an answer.
	 */
	public static void getToken(byte[] inputCallback) {
		callback.put(GET_TOKEN_CALLBACK, LangUtils.utf8_decode(inputCallback));
		Session session = get_or_init_Session();
		try {
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) || session.isOpened()) {
				String cache_token = session.getAccessToken();

				if (cache_token != null) {
					response(GET_TOKEN_CALLBACK, new Object[] { 1, LangUtils.utf8_encode(cache_token) });
				} else {
					response(GET_TOKEN_CALLBACK, new Object[] { 0, LangUtils.utf8_encode("") });
				}
			} else {
				response(GET_TOKEN_CALLBACK, new Object[] { 0, LangUtils.utf8_encode("") });
			}
		} catch (Exception e) {
			response(GET_TOKEN_CALLBACK, new Object[] { 0, LangUtils.utf8_encode("") });
		}
	}

	/**
	 * Uses the raw friends request, whose reply carries the request's own "data" array.
	 */
	public static void fetchFriendsRequest(byte[] inputCallback) {
		callback.put(FETCHFRIENDS_CALLBACK_OLD, LangUtils.utf8_decode(inputCallback));
		fetchFriends_old();
	}

	/**
	 * Uses the SDK's typed friends request, whose reply is a JSON array built by fetchFriends.
	 */
	public static void fetchFriendsRequest2(byte[] inputCallback) {
		callback.put(FETCHFRIENDS_CALLBACK, LangUtils.utf8_decode(inputCallback));
		fetchFriends();
	}

	public static void fetchFriendsResponse(int success, String result) {
		response(FETCHFRIENDS_CALLBACK_OLD, new Object[] { success, LangUtils.utf8_encode(result) });
	}

	public static void fetchFriendsResponse2(int success, String result) {
		response(FETCHFRIENDS_CALLBACK, new Object[] { success, LangUtils.utf8_encode(result) });
	}

	/**
	 * Removing the name before posting means a repeated response for the same key does nothing.
	 * The engine call is queued with zero delay instead of made directly. It is skipped if
	 * CanvasActivity.instance is gone by then, and the name is lost in that case too.
	 */
	public static void response(String inputCallback, final Object[] result) {
		final String back = callback.remove(inputCallback);
		if (back != null) {
			EngineManager.postDelayed(new Runnable() {
				public void run() {
					if (CanvasActivity.instance != null) {
						CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back), result);
					}
				}
			}, 0);
		}
	}

	/**
	 * Reads the facebook_id entry of the game.config asset through IOUtils.mapFromStream and
	 * caches it. On IOException APPID stays null, so the next call tries again. A missing entry
	 * also yields null.
	 */
	public static String getAPPID() {

		if (APPID == null) {

			try {
				APPID = (String) IOUtils.mapFromStream(CanvasActivity.instance.getAssets().open("game.config"), null)
						.get("facebook_id");
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return APPID;
	}

	/**
	 * Chooses among three paths. An open session goes straight to fetchUserInfo. A session that is
	 * neither open nor closed either reopens silently from a cached token or starts the
	 * interactive open with public_profile and user_friends, whose result arrives through
	 * statusCallback. Any other session goes to openActiveSession with UI allowed. A
	 * FacebookException logs out and replies failure.
	 */
	static void login() {
		try {
			Session session = get_or_init_Session();

			Log.e("fb---login:", "00000");

			if (session.isOpened()) {
				fetchUserInfo();
			} else if (!session.isOpened() && !session.isClosed()) {
				if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					Log.e("fb---login:", "11111 / " + getAPPID());
					// Opening a token-loaded session with a null request needs no UI. The user is
					// fetched here only if the session is open right after this call; otherwise
					// login sends no reply itself.
					session.openForRead(null);
					if (session.isOpened()) {
						Log.e("fb---login:", "11111 / 234");
						fetchUserInfo();
					}
				} else {
					Log.e("fb---login:", "111222");
					session.openForRead(new Session.OpenRequest(CanvasActivity.instance).setPermissions(
							Arrays.asList("public_profile", "user_friends")).setCallback(statusCallback));
				}
			} else {
				Log.e("fb---login:", "22222");
				Session.openActiveSession(CanvasActivity.instance, true, statusCallback);
			}

		} catch (FacebookException e) {
			e.printStackTrace();
			revertLogin();
			loginResponse(0, "");
		}
	}

	/**
	 * Holds the user from the last successful profile request, so a later login replies without a
	 * network call. logout clears it.
	 */
	public static GraphUser facebook_user;

	static void revertLogin() {
		Log.e("fb---login:", "revertLogin");

		logout();
	}

	/**
	 * Replies from the cached user when there is one. Otherwise it issues an async profile request
	 * on the active session. A null user, or no open session, logs out and replies [0, ""].
	 * Success caches the user before replying.
	 */
	static void fetchUserInfo() {
		if (facebook_user != null) {
			loginResponse(1, parseUser(facebook_user).toString());
		} else {
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							Facebook.facebook_user = user;
							loginResponse(1, parseUser(Facebook.facebook_user).toString());
						} else {
							revertLogin();
							loginResponse(0, "");
						}
					}
				});
				request.executeAsync();
			} else {
				revertLogin();
				loginResponse(0, "");
			}
		}
	}

	/**
	 * Builds the login payload with keys id, name, firstname, birthday and location.
	 * JSONObject.put with a null value removes the key, so fields the user lacks are simply absent
	 * from the JSON.
	 */
	static JSONObject parseUser(GraphUser user) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", user.getId());
			json.put("name", user.getName());
			json.put("firstname", user.getFirstName());
			json.put("birthday", user.getBirthday());
			json.put("location", user.getLocation());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	static void fetchUserDetail() {

		Session session = Session.getActiveSession();
		Bundle params = new Bundle();
		params.putString(
				"fields",
				"id,age_range,min,max,bio,birthday,currency,education,cover,email,favorite_athletes,favorite_teams,hometown,inspirational_people,languages,name_format,religion");
		params.putString("limit", "5000");
		/* make the API call */
		new Request(session, "/me", null, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				GraphObject obj = response.getGraphObject();

			}
		}).executeAsync();
	}

	static void fetchPhoto() {
		Session session = Session.getActiveSession();

		new Request(session, "/me/picture", null, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				GraphObject obj = response.getGraphObject();
			}
		}).executeAsync();
	}

	/**
	 * Asks for up to 5000 friends with name and first_name fields. On success it replies 1 with
	 * the text of the response's "data" array. A null graph object, a missing "data" array, or no
	 * open session each reply [0, ""].
	 */
	static void fetchFriends_old() {

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Bundle params = new Bundle();
			params.putString("fields", "name,first_name");
			params.putString("limit", "5000");

			/* make the API call */
			new Request(session, "/me/friends", params, HttpMethod.GET, new Request.Callback() {
				public void onCompleted(Response response) {
					/* handle the result */
					GraphObject result = response.getGraphObject();
					if (result == null) {
						fetchFriendsResponse(0, "");
						return;
					}
					JSONObject json = result.getInnerJSONObject();

					try {
						fetchFriendsResponse(1, json.getJSONArray("data").toString());
					} catch (JSONException e) {
						e.printStackTrace();
						fetchFriendsResponse(0, "");
					}
				}
			}).executeAsync();
		} else {
			fetchFriendsResponse(0, "");
		}

	}

	static void fetchFriends() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// The reply is sent from the SDK callback when the async request completes, not from
			// this method.
			Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
				public void onCompleted(List<GraphUser> users, Response response) {
					if (users != null) {
						// Builds the array by hand, with each name and id quoted by
						// JSONObject.quote. The comma is added only while idx < size, so there is
						// no trailing comma. For two users: idx 1 < 2 adds one comma, idx 2 adds
						// none, giving [{"name":"A","id":"1"},{"name":"B","id":"2"}].
						String ret = "[";
						int idx = 0;
						for (GraphUser u : users) {
							ret += "{\"name\":";
							ret += JSONObject.quote(u.getName());

							ret += ",\"id\":";

							ret += JSONObject.quote(u.getId());
							ret += "}";

							idx++;
							if (idx < users.size())
								ret += ",";
						}
						ret += "]";
						fetchFriendsResponse2(1, ret);
					} else {
						// A null user list still replies with status 1, but with an empty string
						// rather than "[]".
						fetchFriendsResponse2(1, "");
					}
				}
			});
			request.executeAsync();
		} else {
			fetchFriendsResponse2(0, "");
		}
	}

	/**
	 * Closes the session and clears its stored token. When no session is active, a temporary one
	 * is made active just so the stored token can be cleared. Afterwards the cached user and the
	 * active session are both cleared, so the next get_or_init_Session builds a fresh session.
	 * Exceptions are printed and swallowed.
	 */
	static void logout() {
		try {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			} else {
				session = new Session(CanvasActivity.instance);
				Session.setActiveSession(session);
				session.closeAndClearTokenInformation();
			}
			facebook_user = null;
			Session.setActiveSession(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * invite writes these decoded values and doInvite reads them when building the dialog
	 * parameters.
	 */
	public static String invite_to = "";
	public static String invite_title = "";
	public static String invite_message = "";

	static void post() {
	}

	/**
	 * Shows the app requests dialog on the current session. On completion the stored invite name
	 * is removed. A cancel exception replies [0, "cancelled"], any other error replies [0,
	 * "failed"], a result carrying a "request" id replies [1, "sent"], and a result without one
	 * replies [0, "cancelled"].
	 */
	static void doInvite() {
		
		
		Log.e("fb---:", "doInvite");
		
		Bundle params = new Bundle();
		params.putString("to", invite_to);
		params.putString("title", invite_title);
		params.putString("message", invite_message);
		 params.putString("frictionless", "1");

		Session session = get_or_init_Session();
		WebDialog inviteDialog = new WebDialog.RequestsDialogBuilder(CanvasActivity.instance, session, params)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						final String back = callback.remove(INVITE_CALLBACK);
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								if (back != null) {
									EngineManager.postDelayed(new Runnable() {
										public void run() {
											if (CanvasActivity.instance != null) {
												CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
														new Object[] { 0, LangUtils.utf8_encode("cancelled") });
											}
										}
									}, 0);
								}
							} else {
								if (back != null) {
									EngineManager.postDelayed(new Runnable() {
										public void run() {
											if (CanvasActivity.instance != null) {
												CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
														new Object[] { 0, LangUtils.utf8_encode("failed") });
											}
										}
									}, 0);
								}
							}
						} else {
							final String requestId = values.getString("request");
							if (requestId != null) {
								if (back != null) {
									EngineManager.postDelayed(new Runnable() {
										public void run() {
											if (CanvasActivity.instance != null) {
												CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
														new Object[] { 1, LangUtils.utf8_encode("sent") });
											}
										}
									}, 0);
								}
							} else {
								if (back != null) {
									EngineManager.postDelayed(new Runnable() {
										public void run() {
											if (CanvasActivity.instance != null) {
												CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
														new Object[] { 0, LangUtils.utf8_encode("cancelled") });
											}
										}
									}, 0);
								}
							}
						}
					}
				}).build();
		inviteDialog.show();
	}

	public static void invite(byte[] to, byte[] title, byte[] message, byte[] inputCallback) {
		// An empty callback name is not stored, so the dialog's outcome is then dropped because no
		// name is found for the key.
		if(LangUtils.utf8_decode(inputCallback).length()>0)
			callback.put(INVITE_CALLBACK, LangUtils.utf8_decode(inputCallback));
		invite_to = LangUtils.utf8_decode(to);
		invite_title = LangUtils.utf8_decode(title);
		invite_message = LangUtils.utf8_decode(message);
		Session session = get_or_init_Session();

		// A session that is neither open nor closed is opened for read with no callback attached,
		// so no dialog is shown during this call. Only an already open session goes straight to
		// doInvite.
		if (!session.isOpened() && !session.isClosed()) {
			Log.e("fb---invite:", "000");
			session.openForRead(new Session.OpenRequest(CanvasActivity.instance).setPermissions(Arrays.asList("public_profile", "user_friends")));
		} else if (session.isOpened()) {
			Log.e("fb---invite:", "111");
			doInvite();
		}

	}

	/** Hands the result of the native share dialog to its callback. */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// uiHelper stays null until a share with a callback name uses the native dialog, so
		// earlier activity results are ignored here.
		if (uiHelper != null) {
			uiHelper.onActivityResult(requestCode, resultCode, data, shareDialogCallback);
		}
	}

	/**
	 * Uses the native share dialog when the device can present it, and otherwise the web feed
	 * dialog. An empty callback name is not stored, so no reply is sent for that share. Any
	 * exception while building or showing either dialog replies [0, "failed"] when a name is
	 * stored. The toast shows on every call.
	 */
	public static void share(byte[] title, byte[] desc, byte[] url, byte[] image, byte[] inputCallback) {
		Toast.makeText(CanvasActivity.instance, "share:", Toast.LENGTH_SHORT).show();
if(LangUtils.utf8_decode(inputCallback).length()>0)
		callback.put(SHARE_CALLBACK, LangUtils.utf8_decode(inputCallback));
		try {
			if (FacebookDialog.canPresentShareDialog(CanvasActivity.instance,
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(CanvasActivity.instance)
						.setLink(LangUtils.utf8_decode(url)).setDescription(LangUtils.utf8_decode(desc))
						.setName(LangUtils.utf8_decode(title)).setPicture(LangUtils.utf8_decode(image)).build();

				// Only a share with a callback name is tracked. A new helper and callback replace
				// the previous ones, so only the latest share's result is routed back through
				// onActivityResult.
				if(LangUtils.utf8_decode(inputCallback).length()>0)
				{
				uiHelper = new UiLifecycleHelper(CanvasActivity.instance, null);
				shareDialogCallback = new FacebookDialog.Callback() {

					@Override
					public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
						// A completed call is reported as onError's no-exception case: sent.
						onError(pendingCall, null, data);
					}

					@Override
					public void onError(FacebookDialog.PendingCall pendingCall, Exception exception, Bundle data) {
						// The name is removed on the first outcome. No exception replies [1,
						// "sent"], a cancel replies [0, "cancelled"], and any other exception
						// replies [0, "failed"].
						final String back = callback.remove(SHARE_CALLBACK);
						if (exception == null) {
							if (back != null) {
								EngineManager.postDelayed(new Runnable() {
									public void run() {
										if (CanvasActivity.instance != null) {
											CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
													new Object[] { 1, LangUtils.utf8_encode("sent") });
										}
									}
								}, 0);
							}
						} else if (exception instanceof FacebookOperationCanceledException) {
							if (back != null) {
								EngineManager.postDelayed(new Runnable() {
									public void run() {
										if (CanvasActivity.instance != null) {
											CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
													new Object[] { 0, LangUtils.utf8_encode("cancelled") });
										}
									}
								}, 0);
							}
						} else {
							if (back != null) {
								EngineManager.postDelayed(new Runnable() {
									public void run() {
										if (CanvasActivity.instance != null) {
											CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
													new Object[] { 0, LangUtils.utf8_encode("failed") });
										}
									}
								}, 0);
							}
						}

					}
				};
				
				uiHelper.trackPendingDialogCall(shareDialog.present());
				}
				else
				{
					shareDialog.present();
				}
			} else {
				// The feed dialog gets link and picture only when their decoded text is non-empty,
				// while name and description are always set.
				Bundle params = new Bundle();
				params.putString("name", LangUtils.utf8_decode(title));
				params.putString("description", LangUtils.utf8_decode(desc));
				if (LangUtils.utf8_decode(url).length() > 0)
					params.putString("link", LangUtils.utf8_decode(url));
				if (LangUtils.utf8_decode(image).length() > 0)
					params.putString("picture", LangUtils.utf8_decode(image));
				 params.putString("frictionless", "1");

				Session session = get_or_init_Session();
				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(CanvasActivity.instance, session, params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// The name is removed as soon as the dialog finishes, whatever the
								// outcome.
								final String back = callback.remove(SHARE_CALLBACK);

								if (error == null) {
									// A post id means the story was posted
									final String postId = values.getString("post_id");
									if (postId != null) {
										if (back != null) {
											EngineManager.postDelayed(new Runnable() {
												public void run() {
													if (CanvasActivity.instance != null) {
														CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
																new Object[] { 1, LangUtils.utf8_encode("sent") });
													}
												}
											}, 0);
										}

									} else {
										// User clicked the Cancel button
										if (back != null) {
											EngineManager.postDelayed(new Runnable() {
												public void run() {
													if (CanvasActivity.instance != null) {
														CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
																new Object[] { 0, LangUtils.utf8_encode("cancelled") });
													}
												}
											}, 0);
										}

									}
								} else if (error instanceof FacebookOperationCanceledException) {
									// User clicked the "x" button
									if (back != null) {
										EngineManager.postDelayed(new Runnable() {
											public void run() {
												if (CanvasActivity.instance != null) {
													CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
															new Object[] { 0, LangUtils.utf8_encode("cancelled") });
												}
											}
										}, 0);
									}

								} else {
									// Generic, ex: network error
									if (back != null) {
										EngineManager.postDelayed(new Runnable() {
											public void run() {
												if (CanvasActivity.instance != null) {
													CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
															new Object[] { 0, LangUtils.utf8_encode("failed") });
												}
											}
										}, 0);
									}

								}
							}
						}).build();
				feedDialog.show();
			}
		} catch (FacebookException e) {
			e.printStackTrace();

			String back = callback.remove(SHARE_CALLBACK);
			if (back != null) {
				EngineManager.postDelayed(new Runnable() {
					public void run() {
						if (CanvasActivity.instance != null) {
							CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
									new Object[] { 0, LangUtils.utf8_encode("failed") });
						}
					}
				}, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			String back = callback.remove(SHARE_CALLBACK);
			if (back != null) {
				EngineManager.postDelayed(new Runnable() {
					public void run() {
						if (CanvasActivity.instance != null) {
							CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
									new Object[] { 0, LangUtils.utf8_encode("failed") });
						}
					}
				}, 0);
			}
		}
	}

	private enum PendingAction {
		NONE, POST_STATUS_UPDATE
	}

	protected static PendingAction pendingAction = PendingAction.NONE;

	/**
	 * Posts to the user's feed with no dialog, and only on an open session. Without
	 * publish_actions it first requests that permission and posts from the permission callback.
	 * Any refusal, closed session or exception replies [0, "failed"] and shows a toast: -3 for an
	 * exception, -4 for a closed session, and -5 plus the granted list for a missing permission.
	 * With no open session it replies failure at once.
	 */
	public static void shareSilence(byte[] title, byte[] desc, byte[] url, byte[] image, byte[] inputCallback) {

if(LangUtils.utf8_decode(inputCallback).length()>0)
		callback.put(SHARE_CALLBACK_SILENCE, LangUtils.utf8_decode(inputCallback));

		Bundle params = new Bundle();
		params.putString("name", LangUtils.utf8_decode(title));
		params.putString("description", LangUtils.utf8_decode(desc));
		if (LangUtils.utf8_decode(url).length() > 0)
			params.putString("link", LangUtils.utf8_decode(url));
		if (LangUtils.utf8_decode(image).length() > 0)
			params.putString("picture", LangUtils.utf8_decode(image));
		 params.putString("frictionless", "1");

		Session session = get_or_init_Session();
		if (session != null && session.isOpened()) {
			// The permission is checked on every call, so after it has been granted once, later
			// posts skip the request and go straight to the post below.
			if (!session.getPermissions().contains("publish_actions")) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(CanvasActivity.instance, Arrays.asList("publish_actions"))
						.setCallback(new Session.StatusCallback() {
							@Override
							public void call(Session session, SessionState state, Exception exception) {
								// The name is taken when the permission answer arrives. The post
								// callback uses this captured value instead of reading the map
								// again.
								final String back = callback.remove(SHARE_CALLBACK_SILENCE);
								if (exception != null || !session.isOpened() || !session.getPermissions().contains("publish_actions")) {
									if (back != null) {
										EngineManager.postDelayed(new Runnable() {
											public void run() {
												if (CanvasActivity.instance != null) {
													CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
															new Object[] { 0, LangUtils.utf8_encode("failed") });
												}
											}
										}, 0);
									}

									if (exception != null) {
										Toast.makeText(CanvasActivity.instance, "-3:failed", Toast.LENGTH_SHORT)
												.show();
									} else if (!session.isOpened()) {
										Toast.makeText(CanvasActivity.instance, "-4:failed", Toast.LENGTH_SHORT)
												.show();

									} else if (!session.getPermissions().contains("publish_actions")) {
										Toast.makeText(CanvasActivity.instance,
												"-5:failed " + session.getPermissions().toString(), Toast.LENGTH_SHORT)
												.show();
									}

									return;
								}
								// The callback taken above is reported once the post completes
								Request request = new Request(session, "/me/feed", params, HttpMethod.POST,
										new Request.Callback() {
											public void onCompleted(Response response) {
												FacebookRequestError error = response.getError();
												if (error != null) {
													if (back != null) {
														EngineManager.postDelayed(new Runnable() {
															public void run() {
																if (CanvasActivity.instance != null) {
																	CanvasActivity.instance.engine.call(
																			LangUtils.utf8_decode(back), new Object[] {
																					0, LangUtils.utf8_encode("failed") });
																}
															}
														}, 0);
													}

												} else {
													if (back != null) {
														EngineManager.postDelayed(new Runnable() {
															public void run() {
																if (CanvasActivity.instance != null) {
																	CanvasActivity.instance.engine.call(
																			LangUtils.utf8_decode(back), new Object[] {
																					1, LangUtils.utf8_encode("sent") });
																}
															}
														}, 0);
													}

												}
											}
										});
								request.executeAsync();
							}
						});
				
				
				session.requestNewPublishPermissions(newPermissionsRequest);
			} else {

				// Already permitted: posts directly. A request error replies [0, "failed"] and
				// success replies [1, "sent"].
				Request request = new Request(session, "/me/feed", params, HttpMethod.POST, new Request.Callback() {
					public void onCompleted(Response response) {
						final String back = callback.remove(SHARE_CALLBACK_SILENCE);

						FacebookRequestError error = response.getError();
						if (error != null) {
							if (back != null) {
								EngineManager.postDelayed(new Runnable() {
									public void run() {
										if (CanvasActivity.instance != null) {
											CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
													new Object[] { 0, LangUtils.utf8_encode("failed") });
										}
									}
								}, 0);
							}

						} else {
							if (back != null) {
								EngineManager.postDelayed(new Runnable() {
									public void run() {
										if (CanvasActivity.instance != null) {
											CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
													new Object[] { 1, LangUtils.utf8_encode("sent") });
										}
									}
								}, 0);
							}

						}
					}

				});
				request.executeAsync();
			}
		} else {
			// No open session means nothing is posted, and only the failure reply is sent.
			String back = callback.remove(SHARE_CALLBACK_SILENCE);
			if (back != null) {
				EngineManager.postDelayed(new Runnable() {
					public void run() {
						if (CanvasActivity.instance != null) {
							CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back),
									new Object[] { 0, LangUtils.utf8_encode("failed") });
						}
					}
				}, 0);
			}
		}
	}
}
