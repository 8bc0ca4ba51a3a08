/*
 * Wraps one resource that lives either as a cache file or as a bundled asset. Each constructor
 * sets one of file and assetName and leaves the other null. openInput picks the source, getBitmap
 * reads all of it and decodes it, and remove acts only on cache files.
 */
package com.jalvedex.game.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A resource found in the cache (a file) or in the bundled assets (an asset path).
 */
public class CacheFileDescriptor {

  private final File file;
  private final String assetName;

  public CacheFileDescriptor(File file) {
    this.file = file;
    this.assetName = null;
  }

  public CacheFileDescriptor(String assetName) {
    this.file = null;
    this.assetName = assetName;
  }

  /** The resource's content, or null when it can't be opened. */
  public InputStream openInput() {
    try {
      return file != null ? new FileInputStream(file)
          : EngineManager.getApplicationContext().getAssets().open(assetName);
    } catch (IOException e) {
      return null;
    }
  }

  /** Deletes a cached file; a bundled asset can't be removed. */
  public boolean remove() {
    return file != null && IOUtils.deleteFile(file);
  }

  public Bitmap getBitmap() {
    byte[] data = IOUtils.dataFromStream(openInput());
    // A stream that can't be opened, a failed read, or data that BitmapFactory can't decode all
    // give null.
    return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
  }
}
