/*
 * Downloads a resource without HTTP caching, and writes the body to its cache file before the
 * delegate is told.
 */
package com.jalvedex.game;

import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.IOUtils;

import java.io.File;
import java.net.URL;

/**
 * Downloads one resource into its cache file; the delegate hears of it once the file is written.
 */
public class GameResourceUrlRequest extends URLRequest {

  public final String key;
  private final File file;

  public GameResourceUrlRequest(String key, URL url, File file) {
    super(url, false);
    this.key = key;
    this.file = file;
  }

  @Override
  protected void finished() {
    if (IOUtils.writeBytesToFile(file, getData())) {
      super.finished();
    } else {
      // A failed write is reported as failure with status 0, the same status as when no answer
      // came.
      failed(0);
    }
  }
}
