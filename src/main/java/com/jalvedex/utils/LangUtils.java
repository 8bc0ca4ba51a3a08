/*
 * Converts between Java strings and the engine's byte[] strings, and serialises engine values to a
 * tagged binary form. dumps walks the value recursively through dump, writing a one-byte tag and
 * then the payload with DataOutputStream. loads reads the same tags back through load in the same
 * order. Integers are 4-byte big-endian, and strings and byte arrays carry a 4-byte length before
 * their bytes.
 */
package com.jalvedex.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Helpers for the engine's values: its strings are UTF-8 byte[], its lists Vector and its tables
 * HashMap.
 */
public class LangUtils {

  /**
   * No pooling takes place: acquire makes a new builder and release returns its text.
   */
  public static StringBuilder acquireStringBuilder(int capacity) {
    return new StringBuilder(capacity);
  }

  public static String releaseStringBuilder(StringBuilder sb) {
    return sb.toString();
  }

  public static byte[] utf8_encode(String text) {
    return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
  }

  /** A byte[] is read as UTF-8, any other value gives its toString; null gives null. */
  public static String utf8_decode(Object value) {
    if (value instanceof byte[]) {
      return new String((byte[]) value, StandardCharsets.UTF_8);
    }
    return value == null ? null : value.toString();
  }

  public static String objectToString(Object value) {
    // String.valueOf turns a null result into the text null, so this never returns null.
    return String.valueOf(utf8_decode(value));
  }

  public static String format(String format, Object... args) {
    // Locale.US keeps number formatting fixed, so 1.5 stays 1.5 on a device whose locale uses a
    // decimal comma.
    return String.format(Locale.US, format, args);
  }

  /** The decimal value of text, or def when text is null or not a number. */
  public static int intValue(String text, int def) {
    try {
      // Spaces around the number are trimmed first. For example, " 42 " gives 42, while "4x" and
      // the overflowing "2147483648" give def.
      return text == null ? def : Integer.parseInt(text.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public static boolean isEmpty(String text) {
    return text == null || text.length() == 0;
  }

  /**
   * Serialises an engine value: null, Integer, String, byte[], a List (read back as Vector) or a
   * Map (read back as HashMap) of these.
   */
  public static byte[] dumps(Object value) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      dump(new DataOutputStream(bytes), value);
    } catch (IOException e) {
      // ByteArrayOutputStream does not throw on write, so this only wraps the checked exception.
      // An unsupported value instead throws IllegalArgumentException out of dump.
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  /** Reads back what dumps wrote; null when data can't be read. */
  public static Object loads(byte[] data) {
    try {
      // Data that ends too early throws EOFException, an IOException, and gives null.
      return load(new DataInputStream(new ByteArrayInputStream(data)));
    } catch (IOException e) {
      return null;
    }
  }

  private static void dump(DataOutputStream out, Object value) throws IOException {
    if (value == null) {
      // For example, dumps(7) gives 'I' followed by 00 00 00 07, and dumps("hi") gives 'S', then
      // 00 00 00 02, then the two UTF-8 bytes.
      out.writeByte('N');
    } else if (value instanceof Integer) {
      out.writeByte('I');
      out.writeInt((Integer) value);
    } else if (value instanceof String) {
      out.writeByte('S');
      dumpBytes(out, utf8_encode((String) value));
    } else if (value instanceof byte[]) {
      out.writeByte('B');
      dumpBytes(out, (byte[]) value);
    } else if (value instanceof List<?>) {
      List<?> list = (List<?>) value;
      out.writeByte('V');
      out.writeInt(list.size());
      for (Object item : list) {
        dump(out, item);
      }
    } else if (value instanceof Map<?, ?>) {
      Map<?, ?> map = (Map<?, ?>) value;
      out.writeByte('M');
      out.writeInt(map.size());
      // Entries are written in the map's iteration order; load only needs key-then-value pairs, in
      // any order.
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        dump(out, entry.getKey());
        dump(out, entry.getValue());
      }
    } else {
      throw new IllegalArgumentException("not an engine value: " + value.getClass());
    }
  }

  private static void dumpBytes(DataOutputStream out, byte[] data) throws IOException {
    out.writeInt(data.length);
    out.write(data);
  }

  private static Object load(DataInputStream in) throws IOException {
    // The tag read first decides how the rest is read, and an unknown tag fails the whole load.
    switch (in.readByte()) {
      case 'N':
        return null;
      case 'I':
        return in.readInt();
      case 'S':
        return utf8_decode(loadBytes(in));
      case 'B':
        return loadBytes(in);
      case 'V': {
        Vector<Object> list = new Vector<Object>();
        // The count comes first; a count of zero or less gives an empty Vector.
        for (int n = in.readInt(); n > 0; n--) {
          list.add(load(in));
        }
        return list;
      }
      case 'M': {
        HashMap<Object, Object> map = new HashMap<Object, Object>();
        for (int n = in.readInt(); n > 0; n--) {
          // Java evaluates arguments left to right, so the key is read before its value, matching
          // dump.
          map.put(load(in), load(in));
        }
        return map;
      }
      default:
        throw new IOException("unknown value tag");
    }
  }

  private static byte[] loadBytes(DataInputStream in) throws IOException {
    // The length prefix comes first, and readFully throws EOFException when fewer bytes remain.
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return data;
  }
}
