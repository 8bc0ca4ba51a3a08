/*
 * Wraps HttpURLConnection for one request. start picks the thread, and load adds the session id,
 * sends any form body and reads a 2xx body. load then calls finished or failed, which subclasses
 * override to handle the data before the delegate hears of it. A delegate must be set before
 * start, because both of those methods call it directly. cancel may be called from any thread; the
 * volatile fields let it silence the delegate and break an open connection.
 */
package com.jalvedex.http;

import android.os.Looper;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.GameUtils;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: a GET, or a form POST once it has post parameters. Its delegate hears the
 * outcome on the thread that ran the request; a cancelled request tells it nothing.
 */
public class URLRequest {

  public interface RequestDelegate {
    void requestFinished(URLRequest request);

    /** responseStatus is the HTTP status, or 0 when no answer came. */
    void requestFailed(URLRequest request, int responseStatus);
  }

  /**
   * Defaults in milliseconds: 15 s to connect and 30 s for each read. Subclasses may change them
   * before start.
   */
  public int connectTimeout = 15000;
  public int readTimeout = 30000;

  private final URL url;
  private final boolean useCaches;
  private RequestDelegate delegate;
  private boolean requireSid = true;
  /**
   * Null until the first addPostParam call. LinkedHashMap keeps the order in which parameters were
   * added, and that is their order in the body.
   */
  private Map<String, byte[]> postParams;
  private volatile boolean cancelled;
  private volatile HttpURLConnection connection;
  private byte[] data;

  public URLRequest(URL url, boolean useCaches) {
    this.url = url;
    this.useCaches = useCaches;
  }

  public void setDelegate(RequestDelegate delegate) {
    this.delegate = delegate;
  }

  /** Whether the request carries the game session's id, once there is one. */
  public void setRequireSid(boolean requireSid) {
    this.requireSid = requireSid;
  }

  public void addPostParam(String name, String value) {
    addPostParam(name, value, 0);
  }

  /** Type 2: value is a byte[] and goes as its bytes; any other type sends its text. */
  public void addPostParam(String name, Object value, int type) {
    if (postParams == null) {
      postParams = new LinkedHashMap<String, byte[]>();
    }
    // A repeated name replaces the earlier value but keeps its first position. For example, ("n",
    // 5) with type 0 sends the UTF-8 text 5, and a null value with type 0 sends the text null.
    postParams.put(name, type == 2 ? (byte[]) value : LangUtils.utf8_encode(LangUtils.objectToString(value)));
  }

  public URL getUrl() {
    return url;
  }

  /** The body of the answer, once the request has finished. */
  public byte[] getData() {
    return data;
  }

  /**
   * Runs the request on a new thread when async is set or when called on the main thread, which
   * never waits on the network; otherwise on the calling thread.
   */
  public void start(boolean async) {
    if (async || Looper.myLooper() == Looper.getMainLooper()) {
      // The new thread is named after the request, which makes it easy to pick out in thread
      // dumps.
      new Thread(this::load, toString()).start();
    } else {
      load();
    }
  }

  public void cancel() {
    // The flag is set before disconnecting, so a load that the disconnect wakes up already sees it
    // and tells the delegate nothing.
    cancelled = true;
    HttpURLConnection c = connection;
    if (c != null) {
      c.disconnect();
    }
  }

  private void load() {
    int status = 0;
    byte[] body = null;
    try {
      URL u = url;
      // The sid is read when the request runs, not when it was built, so a sign-in in between is
      // picked up.
      String sid = EngineManager.getGameSession().sid;
      if (requireSid && sid != null) {
        u = new URL(GameUtils.compositeUrl(u.toString(), Collections.<String, Object>singletonMap("sid", sid)));
      }
      HttpURLConnection c = (HttpURLConnection) u.openConnection();
      // The connection is published before any network wait, so cancel can break a connect, write
      // or read that is in progress.
      connection = c;
      c.setUseCaches(useCaches);
      c.setConnectTimeout(connectTimeout);
      c.setReadTimeout(readTimeout);
      if (postParams != null) {
        // Enabling output makes HttpURLConnection send a POST instead of a GET.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
          out.write(formBody());
        }
      }
      status = c.getResponseCode();
      // Only 2xx statuses read a body. For example, a 404 leaves body null and fails with 404. An
      // exception before any status is read fails with 0, while a read that breaks after a 200
      // fails with 200.
      if (status / 100 == 2) {
        body = IOUtils.dataFromStream(c.getInputStream());
      }
    } catch (Exception e) {
      // no answer: reported below
    }
    // An empty 2xx body still counts as finished, because dataFromStream gives an empty array
    // rather than null.
    if (body != null) {
      data = body;
      finished();
    } else {
      failed(status);
    }
  }

  /** name=value pairs, each value's bytes percent-encoded as they are. */
  private byte[] formBody() throws Exception {
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, byte[]> param : postParams.entrySet()) {
      if (body.length() > 0) {
        body.append('&');
      }
      body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
          .append(URLEncoder.encode(new String(param.getValue(), StandardCharsets.ISO_8859_1), "ISO-8859-1"));
    }
    // The encoded text is pure ASCII, so US-ASCII gives back the same characters as bytes.
    return body.toString().getBytes(StandardCharsets.US_ASCII);
  }

  /** Tells the delegate of the answer; a subclass may handle the data first. */
  protected void finished() {
    // A cancel that lands after this check can no longer stop the delegate call.
    if (!cancelled) {
      delegate.requestFinished(this);
    }
  }

  protected void failed(int status) {
    if (!cancelled) {
      delegate.requestFailed(this, status);
    }
  }

  @Override
  public String toString() {
    return "URLRequest " + url;
  }
}
