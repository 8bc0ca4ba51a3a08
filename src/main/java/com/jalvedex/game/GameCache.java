/*
 * Maps string keys to files in a cache directory and to entries in a bundled asset list, and
 * fetches missing resources or an updated game script over HTTP. After construction, initCache
 * picks the directory and reads the asset list; lookups then try the cache file first and the
 * bundled asset second. Resource downloads are tracked in the requests map by key, so a key has at
 * most one pending download; the delegate callbacks remove the entry and report to the running
 * engine. The script check chains md5 and script requests through updateRequest and ends by
 * starting the game activity or showing an error dialog.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.game.utils.CacheFileDescriptor;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class GameCache implements URLRequest.RequestDelegate {

  /**
   * Minimum gap in milliseconds between two moves of a flat cache file into its subdirectory in
   * getKeyFile.
   */
  static final int interval = 50;
  /**
   * Time of the last such move, shared by all getKeyFile calls on this instance.
   */
  private long lasttime = 0;
  /**
   * When true, a finished or failed script check launches the game activity; set through
   * setStartMode.
   */
  public static boolean startAfterUpdate = true;
  /**
   * Activity passed to the last checkScriptUpdate, finished by quitGame.
   */
  private static Activity parent;
  protected File dir;
  protected String cacheDirName;

  protected boolean closed = true;

  protected Context context;

  /**
   * Asset paths read from game-resources.lst, one per line; bundleFD and getFullPath check
   * normalized keys against it.
   */
  private HashSet<String> _assets = new HashSet<String>(1000);
  /**
   * Every parent directory of each asset path, filled by collectAssets for isDirectory.
   */
  private HashSet<String> _assets_dir = new HashSet<String>(1000);

  // This is purely for updating with http
  
  private HashMap<String,GameResourceUrlRequest> requests;
  /**
   * Daemon timer created on the first addRequest so that request starts run on its thread;
   * cancelled and dropped by clearRequest.
   */
  private Timer _requestTimer;

  /**
   * Script or md5 check in progress; while non-null, checkScriptUpdate sends nothing until a
   * delegate clears it.
   */
  private URLRequest updateRequest;

  /**
   * Lazily loaded script bytes; reset to null after a download so the next getScriptData rereads
   * the cache file.
   */
  private byte[] scriptData;

  public Context getContext() {
    return context;
  }

  public GameCache(String inCacheDirName, Context inContext) {

    _requestTimer = null;
    requests = new HashMap<String,GameResourceUrlRequest>(100);
    updateRequest = null;

    cacheDirName = inCacheDirName;
    context = inContext;
  }

  public String getCacheDirName() {
    return cacheDirName;
  }

  @NonNull
  public File getCacheDir() {
    return dir;
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  //    Utility
  //
  ////////////////////////////////////////////////////////////////////////////

  public boolean initCache() {

    prepareCacheDir();

    closed = false;

    // The && skips reading the asset list when the directory could not be created.
    return IOUtils.exist(dir)
        && doInitCache();
  }

  public boolean clearCache() {
    IOUtils.clearDir(dir);
    return true;
  }
  /**
   * Writes under the same hashed path getCacheFile resolves, so loadBytesWithKey with the same key
   * reads it back.
   */
  public boolean saveBytesWithKey(String key, byte[] data) {

    File file = getCacheFile(key);

    IOUtils.mkdirs(file);

    return IOUtils.writeBytesToFile(file, data);
  }
  /**
   * Files are stored as dir/<first two hash chars>/<hash>; a file still at the flat path
   * dir/<hash> is moved there, but at most once per interval ms, otherwise the flat file is
   * returned as is. For hash ab12... the result is dir/ab/ab12...; a hash shorter than two
   * characters makes substring throw.
   */
  private File getKeyFile(String md5) {
    String subKey = md5.substring(0, 2);
    File old = new File(dir, md5);
    File pdir = new File(dir, subKey);
    File res = new File(pdir, md5);
    if (old.exists() && !res.exists() && old.isFile()) {
      if ((System.currentTimeMillis() - lasttime) < interval) {
        return old;
      } else {
        try {
          // Copies the old file into the subdirectory and deletes it; if the open throws, nothing
          // is copied and the new path is still returned.
          FileInputStream fis = new FileInputStream(old);
          IOUtils.writeStreamToFile(res, fis);
          IOUtils.deleteFile(old);
        } catch (FileNotFoundException e) {
          
        }
        // Recorded after every attempt, so a burst of lookups moves one file and then returns flat
        // paths until 50 ms pass.
        lasttime = System.currentTimeMillis();
      }
    }
    return res;
  }

  public File getCacheFile(String key) {
    String md5 = keyToStoreName(key);  
    return getKeyFile(md5);


  }
  
  public File getRelativeFile(String path) {
    // Resolves path directly under dir, without the hashing that getCacheFile applies.
    return new File(dir.getAbsolutePath() + "/" + path);
  }
  
  public String getUriPath(File file) {
    // Strips dir's absolute path plus the separator; e.g. dir /sdcard/g and file /sdcard/g/ab/x
    // give ab/x. A null file gives the empty string.
    return file == null ? "" : file.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1);
  }

  @CheckForNull
  public byte[] loadBytesWithKey(String key) {
    return IOUtils.dataFromFile(getCacheFile(key));
  }

  public void close() {
    closed = true;
  }


  protected void prepareCacheDir() {
    // External storage when writable, otherwise an app-private directory from the Context.
    if (EngineManager.EXTERNAL_STORAGE_WRITABLE) {
      dir = new File(Environment.getExternalStorageDirectory(), cacheDirName);
      if (!dir.exists()) {
        dir.mkdirs();
      }
    } else {
      dir = context.getDir(cacheDirName, Context.MODE_WORLD_READABLE);
    }
    // Only logged; initCache then returns false through IOUtils.exist.
    if (!dir.exists()) {
      LogUtils.w("cache dir %s, doesn't exist", dir);
    }
  }

  protected boolean doInitCache() {
    collectAssets();

    return true;
  }

  /**
   * Every cache lookup goes through this, so overriding it changes the on-disk names of all keys.
   */
  protected String keyToStoreName(String key) {
    return IOUtils.md5(key);
  }

  /**
   * Maps a key to its asset-list entry by prefixing game-resources/ and dropping . and ..
   * segments. E.g. a/../b.png becomes game-resources/a/b.png; a dropped last segment leaves a
   * trailing slash, as a/.. gives game-resources/a/.
   */
  public static String normalizeAssetName(String key) {
    if (key.contains("/")) {
      String[] tokens = key.split("/");
      StringBuilder sb = LangUtils.acquireStringBuilder(key.length());
      sb.append("game-resources").append('/');
      for (int i = 0, len = tokens.length; i < len; i++) {
        String token = tokens[i];
        if (!token.equals("..") && !token.equals(".")) {
          sb.append(token);
          if (i < len - 1) {
            sb.append('/');
          }
        }
      }
      return LangUtils.releaseStringBuilder(sb);
    } else {
      return "game-resources/" + key;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  //    Resource API
  //
  ////////////////////////////////////////////////////////////////////////////
  public CacheFileDescriptor cacheFD(String key) {
    File cacheFile = getCacheFile(key);
    // Null when the hashed cache file is absent, which lets cacheOrBundleFD fall back to assets.
    return cacheFile.exists() ? new CacheFileDescriptor(cacheFile) : null;
  }
  
  public CacheFileDescriptor bundleFD(String key) {    
    key = normalizeAssetName(key);
    return _assets.contains(key) ? new CacheFileDescriptor(key) : null;
  }
  /**
   * Downloaded cache files take precedence over bundled assets with the same key.
   */
  public synchronized CacheFileDescriptor cacheOrBundleFD(String key) {
    CacheFileDescriptor fd = cacheFD(key);
    if (fd == null) {
      fd = bundleFD(key);
    }
    return fd;
  }
  /**
   * Returns an absolute file path for a cached key, the normalized asset name for a bundled one,
   * or null.
   */
  public synchronized String getFullPath(String key) {
    File cacheFile = getCacheFile(key);
    if (cacheFile.exists()) {
      return cacheFile.getAbsolutePath();
    } else {
      key = normalizeAssetName(key);
      if (_assets.contains(key)) {
        return key;
      } else {
        return null;
      }
    }
  }
  
  /**
   * Like addRequest, but starts at once on the calling thread and reports through
   * resTableDelegate, which hands the key to the engine's addResTable. Returns false if the key is
   * already pending.
   */
  public synchronized boolean addResTableRequest(String key) {
    boolean result = false;
    if (!requests.containsKey(key)) {
      GameResourceUrlRequest r = new GameResourceUrlRequest(key, GameUtils.url(key), getCacheFile(key));
      r.setDelegate(resTableDelegate);
      requests.put(key, r);
      r.start(false);
      result = true;
    }
    return result;
  }
  /**
   * Returns false when a download for the key is already pending; the entry stays in requests
   * until requestFinished or requestFailed removes it.
   */
  public synchronized boolean addRequest(String key) {
    boolean result = false;
    
    if (!requests.containsKey(key)) {
      LogUtils.w("send http request %s:", key);
      
      GameResourceUrlRequest r = new GameResourceUrlRequest(key, GameUtils.url(key), getCacheFile(key));
      r.setDelegate(this);
      requests.put(key, r);
      if (_requestTimer == null) {
        _requestTimer = new Timer(true);
      }
      // Delay 0: the request starts on the timer thread as soon as possible, not inside this
      // synchronized method.
      _requestTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          r.start(false);
        }
      }, 0);
      result = true;
    }
    
    return result;
  }
  /**
   * Null for a null key or a key found in neither cache nor assets.
   */
  public synchronized byte[] data(String key) {
    if (key != null) {
      CacheFileDescriptor fd = cacheOrBundleFD(key);
      if (fd != null) {
        return IOUtils.dataFromStream(fd.openInput());
      }
    }
    return null;
  }
  
  /**
   * Reads one asset path per line, then adds every prefix ending before a slash; e.g.
   * game-resources/img/a.png adds game-resources/img and game-resources. Any exception leaves the
   * sets as filled so far.
   */
  private void collectAssets() {
    try {
      InputStream inputStream = context.getAssets().open("game-resources.lst");
      
      IOUtils.linesFromStream(inputStream, _assets);
      
      for (String asset : _assets) {
        int j = -1;
        for (String path = asset; (j = path.lastIndexOf('/')) != -1; ) {
          path = path.substring(0, j);
          _assets_dir.add(path);
        }
      }
    } catch (Exception e) {
      // failed, no assets
    }
  }
  
  /**
   * Takes names as stored in the asset list, with the game-resources/ prefix; no normalization is
   * applied.
   */
  public boolean exist(String name) {
    return isFile(name) || isDirectory(name);
  }

  public boolean isFile(String name) {
    return _assets.contains(name);
  }
  
  public boolean isDirectory(String name) {
    return _assets_dir.contains(name);
  }

  /**
   * Cancels the timer, including starts not yet run, and every pending request, then forgets them
   * all so the keys can be requested again.
   */
  public synchronized void clearRequest() {
    if (_requestTimer != null) {
      _requestTimer.cancel();
    }
    _requestTimer = null;

    for (GameResourceUrlRequest r : requests.values()) {
      r.cancel();
    }

    requests.clear();
  }

  public boolean existResource(String key) {
    return cacheOrBundleFD(key) != null;
  }

  /**
   * Returns false both when the resource already exists and when a request for it is pending.
   */
  public boolean requestResource(String key) {
    return !existResource(key) ? addRequest(key) : false;
  }

  public boolean expireResource(String key) {
    // Acts on the cached copy when one exists, else on the bundled asset; the result is whatever
    // CacheFileDescriptor.remove reports.
    CacheFileDescriptor fd = cacheOrBundleFD(key);
    return fd != null && fd.remove();
  }

  public Object resourceImage(String key) {
    CacheFileDescriptor fd = cacheOrBundleFD(key);
    return fd != null ? fd.getBitmap() : null;
  }

  public boolean isInAssets(String name) {
    return _assets.contains(name);
  }

  /**
   * A downloaded script in the cache wins over the bundled one; if both are missing or the asset
   * read fails, null is returned and the next call tries again.
   */
  public byte[] getScriptData() {
    if (scriptData == null) {
      File cacheFile = getCacheFile(EngineConfig.SCRIPT_NAME);
      if (cacheFile.exists()) {
        scriptData = IOUtils.dataFromFile(cacheFile);
      } else {
        // read from assets
        try {
          InputStream stream = context.getAssets().open(EngineConfig.SCRIPT_NAME);
          scriptData = IOUtils.dataFromStream(stream);
        } catch (Exception e) {

        }
      }
    }
    return scriptData;
  }

  /**
   * With a URL, asks it for the script, adding ?sig=<md5 of the current script> when one is
   * loaded, and scriptDelegate stores the reply. Without one, fetches <script>.md5 first and
   * md5Delegate downloads the script only on mismatch. Returns true only when building or starting
   * the request threw.
   */
  public boolean checkScriptUpdate(URL url, Activity activity) {
    boolean result = false;
    parent = activity;
    if (updateRequest == null) {
      try {
        String relative = EngineConfig.SCRIPT_NAME;
        if (url != null) {
          String cacheMD5 = IOUtils.md5(getScriptData());
          if (cacheMD5 != null) {
            relative += ("?sig=" + cacheMD5);
          }
          URL ru = GameUtils.url(relative, url);
          updateRequest = new URLRequest(ru, false);
          updateRequest.setDelegate(this.scriptDelegate);
        } else {
          URL ru = GameUtils.url(relative + ".md5");
          updateRequest = new URLRequest(ru, false);
          updateRequest.setDelegate(this.md5Delegate);
        }
        LogUtils.d("send script update %s", updateRequest.toString());
        // Timeouts in milliseconds: 5 s to connect, 10 s to read.
        updateRequest.connectTimeout = 5000;
        updateRequest.readTimeout = 10000;
        updateRequest.setRequireSid(false);
        updateRequest.start(true);
      } catch (Exception e) {
        result = true;
      }
    }
    return result;
  }

  private URLRequest.RequestDelegate md5Delegate = new URLRequest.RequestDelegate() {

    @Override
    public void requestFinished(URLRequest request) {
      // Cleared first so the chained download below can take its place.
      updateRequest = null;
      try {
        byte[] bytes = request.getData();

        String serverMD5 = LangUtils.utf8_decode(bytes);
        String cacheMD5 = IOUtils.md5(getScriptData());

        // A case-insensitive match means the local script is current, so the game starts without a
        // download.
        if (cacheMD5 != null && cacheMD5.equalsIgnoreCase(serverMD5)) {
          if (startAfterUpdate) {
            startGameActivity(null);
          }
        } else {
          updateRequest = new URLRequest(GameUtils.url(EngineConfig.SCRIPT_NAME), false);
          updateRequest.setRequireSid(false);
          updateRequest.setDelegate(scriptDelegate);
          updateRequest.start(true);
        }
      } catch (Exception e) {}
    }

    @Override
    public void requestFailed(URLRequest request, int responseStatus) {
      updateRequest = null;

      // Without the server hash, the game still starts if a non-empty local script is present;
      // otherwise the user sees the error dialog.
      byte[] bytes = getScriptData();

      if (bytes != null && bytes.length > 0) {
        if (startAfterUpdate) {
          startGameActivity(null);
        }
      } else {
        showUpdateError();
      }
    }
  };
  private URLRequest.RequestDelegate scriptDelegate = new URLRequest.RequestDelegate() {

    @Override
    public void requestFailed(URLRequest request, int responseStatus) {
      updateRequest = null;
      // Any non-null script counts here, including an empty one.
      if (getScriptData() != null) {
        if (startAfterUpdate) {
          startGameActivity(null);
        }
      } else {
        showUpdateError();
      }
    }
    @Override
    public void requestFinished(URLRequest request) {

      updateRequest = null;
      try {
        byte[] bytes = request.getData();
        // An empty reply keeps the old script; otherwise it is written to the cache and scriptData
        // is dropped so the next getScriptData reads the new file.
        if (bytes != null && bytes.length > 0) {
          File cacheFile = getCacheFile(EngineConfig.SCRIPT_NAME);
          IOUtils.writeBytesToFile(cacheFile, bytes);
          LogUtils.i("script is updated: %s %d", IOUtils.md5(bytes), bytes.length);
          scriptData = null;
        }
      } catch (Exception e) {}

      // Runs even if saving threw, so the game starts with whatever script is available.
      if (startAfterUpdate) {
        startGameActivity(null);
      }
    }
  };
  private URLRequest.RequestDelegate resTableDelegate = new URLRequest.RequestDelegate() {
    @Override
    public void requestFailed(URLRequest request, int responseStatus) {
      // Removes the key under the cache's lock, matching the synchronized request methods, then
      // notifies the engine outside it; a failure is reported with status 0.
      GameResourceUrlRequest r = (GameResourceUrlRequest) request;
      synchronized (GameCache.this) {
        requests.remove(r.key);
      }
      if (CanvasActivity.instance != null &&
          CanvasActivity.instance.engine != null) {

        CanvasActivity.instance.engine.requestResponsed(r.key, 0);
      }

    }
    @Override
    public void requestFinished(URLRequest request) {
      GameResourceUrlRequest r = (GameResourceUrlRequest) request;
      synchronized (GameCache.this) {
        requests.remove(r.key);
      }
      
      if (CanvasActivity.instance != null &&
          CanvasActivity.instance.engine != null) {

        CanvasActivity.instance.engine.addResTable(r.key);
      }
    }
  };
  public static void setStartMode(boolean onlineMode) {
    startAfterUpdate = onlineMode;
  }

  /**
   * Posts to the UI thread; with a null context the application context is used, which needs
   * FLAG_ACTIVITY_NEW_TASK since it is not an Activity. Exceptions from starting are swallowed.
   */
  public static void startGameActivity(final Context context) {
    EngineManager.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        try {
          Context tmpc = context;
          if (tmpc == null) {
            tmpc = EngineManager.getApplicationContext();
          }
          Intent intent = new Intent(tmpc, CanvasActivity.class);
          if (!(tmpc instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          }
          tmpc.startActivity(intent);
        } catch (Exception e) {}
      }
    });
  }

  /**
   * Handles addRequest downloads: frees the key for a later request, then tells the engine the key
   * failed with status 0, while requestFinished reports 1.
   */
  @Override
  public void requestFailed(URLRequest request, int responseStatus) {
    GameResourceUrlRequest r = (GameResourceUrlRequest) request;
    synchronized (this) {
      requests.remove(r.key);
    }
    try {
      if (CanvasActivity.instance != null &&
          CanvasActivity.instance.engine != null) {

        CanvasActivity.instance.engine.requestResponsed(r.key, 0);
      }
    } catch (Exception e) {
      
    }
  }
  @Override
  public void requestFinished(URLRequest request) {
    LogUtils.d("resource request finished: " + request.getUrl());
    GameResourceUrlRequest r = (GameResourceUrlRequest) request;
    synchronized (this) {
      requests.remove(r.key);
    }
    try {
      if (CanvasActivity.instance != null &&
          CanvasActivity.instance.engine != null) {

        CanvasActivity.instance.engine.requestResponsed(r.key, 1);
      }
    } catch (Exception e) {
      
    }
    
  }
  /**
   * Finishes the activity from the last checkScriptUpdate once, then tears down the engine.
   */
  public void quitGame() {
    if (parent != null) {
      parent.finish();
      parent = null;
    }
    EngineManager.destroy();
  }

  /**
   * Shows a warning whose only button dismisses it and calls quitGame, so a failed update check
   * with no local script ends the app.
   */
  private void showUpdateError() {
    EngineManager.runOnUIThread(new Runnable() {

      @Override
      public void run() {
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(RR.stringID("warning"))
            .setMessage(RR.stringID("checkin_connection_fail"))
            .create();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            quitGame();
          }
        };
        dialog.setButton(RR.getString("base_ok"), listener);
        dialog.show();
      }
    });
  }
}
