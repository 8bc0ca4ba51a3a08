/*
 * Static helpers for cache files, downloaded bodies and config. Streams are copied through one 8
 * KB buffer and closed by the helper they are handed to. Only writes log a warning on failure,
 * while linesFromStream and mapFromStream pass their IOException to the caller.
 */
package com.jalvedex.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * File and stream helpers. Reads and writes report failure as null or false instead of throwing.
 */
public class IOUtils {

  public static boolean exist(File file) {
    return file != null && file.exists();
  }

  /** Deletes everything inside dir and keeps dir itself. */
  public static void clearDir(File dir) {
    // listFiles gives null when dir is not a folder or can't be read, and then nothing is done.
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          // A folder's children are cleared first, because File.delete fails on a folder that is
          // not empty; failed deletes are ignored.
          clearDir(child);
        }
        child.delete();
      }
    }
  }

  /** Makes the folders that file is to be written in. */
  public static boolean mkdirs(File file) {
    File parent = file.getParentFile();
    // file must have a parent path, since getParentFile gives null for a bare name.
    return parent.isDirectory() || parent.mkdirs();
  }

  public static boolean deleteFile(File file) {
    return file.delete();
  }

  public static boolean writeBytesToFile(File file, byte[] data) {
    return writeStreamToFile(file, new ByteArrayInputStream(data));
  }

  /** Writes the stream into file, making its folders, and closes the stream. */
  public static boolean writeStreamToFile(File file, InputStream in) {
    // The result is ignored: if the folder is still missing, opening the output fails and false
    // comes back.
    mkdirs(file);
    // Both streams are closed even when copy fails, and a partly written file stays in place.
    try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
      copy(input, out);
      return true;
    } catch (IOException e) {
      LogUtils.w("can't write %s: %s", file, e);
      return false;
    }
  }

  public static byte[] dataFromFile(File file) {
    try {
      return dataFromStream(new FileInputStream(file));
    } catch (FileNotFoundException e) {
      // A missing file gives null without any log.
      return null;
    }
  }

  /** Reads the stream to its end and closes it; null for a null stream or a failed read. */
  public static byte[] dataFromStream(InputStream in) {
    if (in == null) {
      return null;
    }
    try (InputStream input = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copy(input, out);
      // An empty stream gives an empty array, not null, so callers can tell an empty body from a
      // failure.
      return out.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    // read returns -1 only at the end of the stream, so a read of zero bytes just loops again.
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
  }

  /** Adds each non-empty line, trimmed, to lines. */
  public static void linesFromStream(InputStream in, Collection<String> lines) throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) {
        line = line.trim();
        if (!line.isEmpty()) {
          lines.add(line);
        }
      }
    }
  }

  public static String decodeData(byte[] data, String charset) {
    // An unknown charset name throws from Charset.forName instead of returning null.
    return data == null ? null : new String(data, Charset.forName(charset));
  }

  /**
   * Reads key=value lines ('#' starts a comment) into map, or into a new map when map is null.
   */
  public static Map<String, Object> mapFromStream(InputStream in, Map<String, Object> map) throws IOException {
    Properties properties = new Properties();
    try (InputStream input = in) {
      // Properties.load also accepts ':' as a separator, '!' comments and lines continued with a
      // backslash. The stream is closed before the map is filled.
      properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
    }
    if (map == null) {
      map = new HashMap<String, Object>();
    }
    // Keys already in map are overwritten by the file's values, and every value stored is a
    // String.
    for (String name : properties.stringPropertyNames()) {
      map.put(name, properties.getProperty(name));
    }
    return map;
  }

  /** Lower-case hex MD5 of the UTF-8 text; null for null. */
  public static String md5(String text) {
    return text == null ? null : md5(LangUtils.utf8_encode(text));
  }

  public static String md5(byte[] data) {
    if (data == null) {
      return null;
    }
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(data);
      StringBuilder sb = new StringBuilder(32);
      for (byte b : digest) {
        // Each byte gives two hex digits, high nibble first; for example, byte 0x0A gives 0a, so
        // the result is always 32 characters.
        sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }
}
