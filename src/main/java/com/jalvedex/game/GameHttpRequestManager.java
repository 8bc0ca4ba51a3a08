/*
 * Tracks a script engine's outstanding HTTP requests, social API queries and delayed status-bar
 * notifications, and reports each result back to the engine. Every HTTP request and query gets an
 * id from the shared requestCount, is listed before it starts, and is removed once its delegate
 * has called the engine callback with {id, 1 or 0, payload, param}. Delegate work runs on the UI
 * thread and takes the engine lock before this manager's lock. The static helpers turn JSON into
 * engine values and back: strings become UTF-8 byte arrays, numbers become ints and booleans
 * become 1 or 0.
 */
package com.jalvedex.game;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.GameConstants;
import com.jalvedex.http.URLRequest;
import com.jalvedex.social.GameSocialQuery;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.UrlQueryRequest;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHttpRequestManager {

    /**
     * Open HTTP requests, both plain and POST. A request stays here from registration until its
     * delegate callback has run or it is cancelled, and the delegates skip any request that is no
     * longer listed.
     */
    private ArrayList<GameHttpUrlRequest> requests = new ArrayList<GameHttpUrlRequest>(10);
    /**
     * Social queries awaiting an answer, kept and removed by QueryDelegate in the same way.
     */
    private ArrayList<GameSocialQuery> queries = new ArrayList<GameSocialQuery>(10);
    private CommonDelegate commonDelegate = new CommonDelegate();
    /**
     * Pending callbacks for addNotification. An entry leaves when its timer fires or on
     * clearNotifications, and a timer that finds no entry shows nothing.
     */
    private ArrayList<NotificationCallback> notifications = new ArrayList<NotificationCallback>(10);
    /**
     * Shared id counter, incremented before each use so the first id is 1. addNotification also
     * advances it without using the value.
     */
    int requestCount = 0;
    private Notification gameNotification = null;
    private int gameNotificationId = 0;
    private int gameNotificationDelay = 0;
    private QueryDelegate queryDelegate = new QueryDelegate();
    GameEngine engine;

    public GameHttpRequestManager(GameEngine engine) {
        this.engine = engine;
    }

    /**
     * Removes and returns the first pending callback with this id, or null. With duplicate ids the
     * later entries stay queued for later timers.
     */
    public synchronized NotificationCallback popNotitification(int id) {
        for (int i = 0; i < notifications.size(); ++i) {
            NotificationCallback r = notifications.get(i);
            if (r.id == id) {
                return notifications.remove(i);
            }
        }
        return null;
    }

    public synchronized void clearNotifications() {
        notifications.clear();
    }

    public synchronized Notification getNotification() {
        return gameNotification;
    }

    public synchronized int getNotificationId() {
        return gameNotificationId;
    }

    public synchronized int getNotificationDealy() {
        return gameNotificationDelay;
    }

    /**
     * Queues a callback under the given id, or 20150702 when notiid is null, then shows the
     * notification after delaytime seconds if the callback is still queued by then. It returns the
     * id, or 0 if setup throws. The f and icon arguments are not used.
     */
    public synchronized int addNotification(final String t, final String c, int f, int icon, long delaytime, ObjNative callback, Object data, Integer notiid) {
        try {
            requestCount += 1;
            NotificationCallback cb = new NotificationCallback();
            cb.id = (notiid == null) ? 20150702 : notiid;
            cb.func = callback;
            cb.param = data;

            final int notifiid = cb.id;
            // A daemon timer for each call, so it does not keep the process alive. The delay is in
            // seconds, so 5 becomes 5000 ms, and a negative delay makes schedule throw, which
            // leads to a return of 0.
            Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    NotificationCallback fcb = popNotitification(notifiid);
                    Context _ctx = EngineManager.getApplicationContext();
                    // Shows nothing when the callback was already popped or cleared, or while
                    // CanvasActivity.instance is set.
                    if (_ctx != null && fcb != null && CanvasActivity.instance == null) {
                        Intent intent = new Intent(_ctx, ResumeGameService.class);
                        // A data URI that is unique per firing makes each intent distinct, so
                        // FLAG_UPDATE_CURRENT with request code 0 does not merge it into an
                        // earlier pending intent.
                        intent.setData(Uri.parse("test://" + System.currentTimeMillis()));
                        intent.putExtra("notification_id", fcb.id);
                        PendingIntent contentIntent = PendingIntent.getService(_ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        GameConstants.showStatusBarNotification(_ctx, t, c, 0, contentIntent, fcb.id);
                    }
                }
            }, delaytime * 1000);
            // The callback is added after scheduling, but even a zero delay cannot fire first: the
            // timer's popNotitification is synchronized on this manager and waits until this
            // method returns.
            notifications.add(cb);
            return cb.id;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Same timed notification, but no callback is queued and the activity is not checked, so it
     * shows whenever a context exists. The default id is 1 and requestCount is left unchanged.
     */
    public synchronized int addNotification2(final String t, final String c, int f, int icon, long delaytime, ObjNative callback, Object data, Integer notiid) {
        try {
            final int notifiid = (notiid == null) ? 1 : notiid;
            Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Context _ctx = EngineManager.getApplicationContext();
                    if (_ctx != null) {
                        Intent intent = new Intent(_ctx, ResumeGameService.class);
                        intent.setData(Uri.parse("test://" + System.currentTimeMillis()));
                        intent.putExtra("notification_id", notifiid);
                        PendingIntent contentIntent = PendingIntent.getService(_ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        GameConstants.showStatusBarNotification(_ctx, t, c, 0, contentIntent, notifiid);
                    }
                }
            }, delaytime * 1000);
            return notifiid;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Resolves url against EngineConfig.BASE_URL, then registers the request before starting it,
     * so any completion reported through commonDelegate finds it listed.
     */
    public synchronized int addPost(String url, boolean json, ObjNative callbackFunc, Object data, int timeout, Object objc) {
        requestCount += 1;
        GameHttpPostRequest r = new GameHttpPostRequest(requestCount, GameUtils.url(url), json, callbackFunc, data, timeout, objc);
        r.setDelegate(commonDelegate);
        requests.add(r);
        r.start(false);
        return r.id;
    }

    public synchronized int add(String url, boolean json, ObjNative callbackFunc, Object param) {
        requestCount += 1;
        GameHttpUrlRequest r = new GameHttpUrlRequest(requestCount, GameUtils.url(url), json, callbackFunc, param);
        r.setDelegate(commonDelegate);
        requests.add(r);
        r.start(false);
        return r.id;
    }

    public synchronized int add(String url, boolean json, ObjNative callbackFunc, int timeout, Object p) {
        requestCount += 1;
        GameHttpUrlRequest r = new GameHttpUrlRequest(requestCount, GameUtils.url(url), json, callbackFunc, timeout, p);
        r.setDelegate(commonDelegate);
        requests.add(r);
        r.start(false);
        return r.id;
    }

    /**
     * Linear search by id, returning the first match or null.
     */
    public synchronized GameHttpUrlRequest find(int id) {
        for (int i = 0; i < requests.size(); ++i) {
            GameHttpUrlRequest r = requests.get(i);
            if (r.id == id) {
                return r;
            }
        }

        return null;
    }

    /**
     * Removing the request means a later delegate report for it fails the contains check, so its
     * callback is never called.
     */
    public synchronized boolean cancel(int id) {
        GameHttpUrlRequest r = find(id);
        if (r != null) {
            r.cancel();
            requests.remove(r);
            return true;
        }
        return false;
    }

    /**
     * Passes every held callback and parameter of listed requests, queries and queued
     * notifications to engine.touchobj, skipping nulls.
     */
    public synchronized void touchCallbacks() {
        for (int i = 0; i < requests.size(); ++i) {
            GameHttpUrlRequest r = requests.get(i);
            if (r.func != null) {
                engine.touchobj(r.func);
            }
            if (r.param != null) {
                engine.touchobj(r.param);
            }
        }

        for (int i = 0; i < queries.size(); ++i) {
            GameSocialQuery q = queries.get(i);
            if (q.func != null) {
                engine.touchobj(q.func);
            }
            if (q.param != null) {
                engine.touchobj(q.param);
            }
        }

        for (int i = 0; i < notifications.size(); ++i) {
            NotificationCallback c = notifications.get(i);
            if (c.func != null) {
                engine.touchobj(c.func);
            }
            if (c.param != null) {
                engine.touchobj(c.param);
            }
        }
    }

    /**
     * Parses text whose first non-blank character decides the form: an object or array, or
     * otherwise a bare value. Null input or a parse error gives null.
     */
    public static Object jsonString2java(String content) {
        try {
            content = content.trim();
            Object json = null;
            if (content.startsWith("{")) {
                json = json2java(new JSONObject(content));
            } else if (content.startsWith("[")) {
                json = json2java(new JSONArray(content));
            } else {
                // wrap a bare value so the JSON parser accepts it
                content = "[" + content + "]";
                // For example "42" becomes "[42]", whose element 0 converts to 42. Empty text
                // gives "[]", and opt(0) of that is null.
                json = json2java(new JSONArray(content).opt(0));
            }
            return json;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Converts engine values back to org.json values, recursively. Lists become arrays and maps
     * become objects, byte arrays become strings, null becomes JSONObject.NULL, and anything else
     * passes through unchanged.
     */
    public static Object java2jsonValue(Object data) {
        if (data instanceof List<?>) {
            JSONArray array = new JSONArray();
            for (Object d : (List<?>) data) {
                array.put(java2jsonValue(d));
            }
            return array;
        } else if (data instanceof Map<?, ?>) {
            JSONObject obj = new JSONObject();
            Map<?, ?> m = (Map<?, ?>) data;
            for (Object k : m.keySet()) {
                try {
                    Object value = java2jsonValue(m.get(k));
                    // Keys go through utf8_decode, matching the byte-array keys made by json2java.
                    // An entry whose put throws is printed and skipped, and the rest are still
                    // converted.
                    obj.put(LangUtils.utf8_decode(k), value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return obj;
        } else if (data instanceof byte[]) {
            return LangUtils.utf8_decode((byte[]) data);
        } else if (data == null) {
            return JSONObject.NULL;
        } else {
            return data;
        }
    }

    /**
     * Recursive inverse of java2jsonValue. For example {"a":true,"b":[1.5,"x"]} becomes a map from
     * the bytes of "a" to 1, and from the bytes of "b" to a Vector of 1 and the bytes of "x".
     */
    public static Object json2java(Object data) {
        if (data instanceof JSONObject) {
            JSONObject o = (JSONObject) data;
            // Array keys hash by identity, so a lookup with a freshly encoded key array finds
            // nothing. Callers must iterate the entries or reuse the same key instance.
            HashMap<byte[], Object> m = new HashMap<byte[], Object>(o.length());
            JSONArray keys = o.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); ++i) {
                    String key = keys.optString(i);
                    m.put(LangUtils.utf8_encode(key), json2java(o.opt(key)));
                }
            }
            return m;
        } else if (data instanceof JSONArray) {
            JSONArray a = (JSONArray) data;
            Vector<Object> v = new Vector<Object>(a.length());
            for (int i = 0; i < a.length(); ++i) {
                v.add(json2java(a.opt(i)));
            }
            return v;
        } else if (data instanceof Number) {
            // Every number is narrowed to int, so 3.7 becomes 3 and values beyond int range wrap.
            return ((Number) data).intValue();
        } else if (data == JSONObject.NULL) {
            return null;
        } else if (data instanceof Boolean) {
            return (Boolean) data ? 1 : 0;
        } else {
            if (data instanceof String) {
                return LangUtils.utf8_encode((String) data);
            }
            return data;
        }
    }

    /**
     * Writes one converted value as JSON text. Null and JSONObject.NULL give "null", numbers,
     * booleans, objects and arrays use their own text, and anything else is quoted as a string.
     */
    public static String valueToString(Object value) throws JSONException {
        if (value == null || value.equals(null)) {
            return "null";
        }
        if (value instanceof Number) {
            return JSONObject.numberToString((Number) value);
        }

        if (value instanceof Boolean) {
            return value.toString();
        }

        if (value instanceof JSONObject) {
            return value.toString();
        }

        if (value instanceof JSONArray) {
            return value.toString();
        }

        return JSONObject.quote(value.toString());
    }

    /**
     * Returns an empty string when conversion throws, for example for a NaN or infinite number,
     * which numberToString rejects.
     */
    public static String jsonDumps(Object o) {
        String s = "";
        try {
            s = valueToString(java2jsonValue(o));
        } catch (Exception e) {
            // ignore
        }
        return s;
    }

    /**
     * A map becomes key=value pairs joined by '&', with keys and values encoded recursively. For
     * example a map of a to "b c" gives "a=b%20c". A null map value appends the text "null".
     */
    public static String uri_encode(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof byte[]) {
            String s = LangUtils.utf8_decode((byte[]) value);
            return Uri.encode(s);
        } else if (value instanceof Map<?, ?>) {
            Map<?, ?> t = (Map<?, ?>) value;
            StringBuilder b = new StringBuilder();
            int i = 0;
            for (Object k : t.keySet()) {
                b.append(uri_encode(k)).append('=').append(uri_encode(t.get(k)));
                if (i < t.size() - 1) {
                    b.append('&');
                }
                i += 1;
            }
            return b.toString();
        } else {
            return Uri.encode(value.toString());
        }
    }

    /**
     * Byte arrays are read as UTF-8 before decoding, and anything else uses its toString; null
     * gives null.
     */
    public static String uri_decode(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof byte[]) {
            return Uri.decode(LangUtils.utf8_decode((byte[]) obj));
        }
        return Uri.decode(obj.toString());
    }

    /**
     * Builds the request body from params, or an empty object, then registers the query before
     * starting it. It returns the new id, or 0 if building or starting throws.
     */
    public synchronized int addQuery(String api, Map params, ObjNative func, Object p) {
        try {
            requestCount += 1;
            JSONObject json;
            if (params != null) {
                json = (JSONObject) java2jsonValue(params);
            } else {
                json = new JSONObject();
            }
            // Set last, so any "api" entry in params is overwritten.
            json.put("api", api);
            GameSocialQuery q = new GameSocialQuery(json, queryDelegate);
            q.id = requestCount;
            q.func = func;
            q.param = p;
            queries.add(q);
            new UrlQueryRequest(q).start(false);
            return q.id;
        } catch (Exception e) {
        }
        return 0;
    }


    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Reports plain and POST request results to the engine on the UI thread. The request is
     * removed after the callback even when func is null.
     */
    private class CommonDelegate implements URLRequest.RequestDelegate {

        @Override
        public void requestFailed(final URLRequest request, int statusCode) {
            EngineManager.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GameHttpUrlRequest r = (GameHttpUrlRequest) request;
                        // Engine lock first, then this manager. Code that needs both locks must
                        // take them in this order, or the two threads can deadlock.
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (requests.contains(r)) {
                                    if (r.func != null) {
                                        // Failure passes status 0 and a null payload. The HTTP
                                        // status code is not forwarded.
                                        engine.callfunc(r.func, new Object[]{r.id, 0, null, r.param});
                                    }
                                    requests.remove(r);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public void requestFinished(final URLRequest request) {
            EngineManager.runOnUIThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        GameHttpUrlRequest r = (GameHttpUrlRequest) request;
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (requests.contains(r)) {
                                    if (r.func != null) {
                                        byte[] data = request.getData();
                                        if (r.json) {
                                            // JSON responses are decoded as UTF-8 text and then
                                            // parsed; unparsable text reaches the callback as
                                            // null. Non-JSON requests get the raw bytes.
                                            Object json = jsonString2java(IOUtils.decodeData(data, "UTF-8"));
                                            engine.callfunc(r.func, new Object[]{r.id, 1, json, r.param});
                                        } else {
                                            engine.callfunc(r.func, new Object[]{r.id, 1, data, r.param});
                                        }
                                    }
                                    requests.remove(r);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Same report-and-remove flow for social queries. The error text is passed as UTF-8 bytes with
     * status 0.
     */
    private class QueryDelegate implements PPYSocialQuery.QueryDelegate {

        @Override
        public void onQueryFailed(final PPYSocialQuery query, final String error) {
            try {
                final GameSocialQuery q = (GameSocialQuery) query;
                // A zero delay still defers the callback to a later turn of the handler instead of
                // running it on the reporting thread.
                EngineManager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (queries.contains(q)) {
                                    if (q.func != null) {
                                        engine.callfunc(q.func, new Object[]{q.id, 0, LangUtils.utf8_encode(error), q.param});
                                    }
                                    queries.remove(q);
                                }
                            }
                        }
                    }
                }, 0);
            } catch (Exception e) {
            }
        }

        @Override
        public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
            try {
                final GameSocialQuery q = (GameSocialQuery) query;
                // The response is converted on the reporting thread, before posting, so the posted
                // task only calls back.
                final Object result = json2java(response);
                EngineManager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (engine) {
                            synchronized (GameHttpRequestManager.this) {
                                if (queries.contains(q)) {
                                    if (q.func != null) {
                                        engine.callfunc(q.func, new Object[]{q.id, 1, result, q.param});
                                    }
                                    queries.remove(q);
                                }
                            }
                        }
                    }
                }, 0);
            } catch (Exception e) {
            }
        }
    }

}
