/*
 * Shared low-level helpers: a table-driven CRC-32 whose 256-entry table is built lazily once,
 * array resizing, big-endian int reading and writing, URL resolution against the engine's base
 * URL, a connectivity check, and query-string building.
 */
package com.jalvedex.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class GameUtils {

    /**
     * Built on the first update_crc call under the class lock, and only read after that.
     */
    private static long[] crc_table = null;

    private static final void make_crc_table() {
        crc_table = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; ++k) {
                if ((1 & c) != 0L) {
                    c = 0xEDB88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }
            crc_table[n] = c;
        }
    }

    /**
     * Folds buf[start, start+len) into a running CRC one byte at a time. The & 0xFF masks away
     * sign extension from the signed byte.
     */
    private static long update_crc(long crc, byte[] buf, int start, int len) {
        long c = crc;

        synchronized (GameUtils.class) {
            if (crc_table == null) {
                make_crc_table();
            }
        }
        int end = start + len;
        for (int n = start; n < end; ++n) {
            c = crc_table[(int) ((c ^ buf[n]) & 0xFF)] ^ (c >> 8);
        }

        return c;
    }

    /**
     * Returns the CRC big-endian, most significant byte first. With len 0 the register stays at
     * 0xffffffff, and the final xor gives four zero bytes.
     */
    public static final byte[] crc32(byte[] buf, int start, int len) {
        long crc = update_crc(0xffffffffL, buf, start, len) ^ 0xffffffffL;
        byte[] crc32 = new byte[4];
        for (int i = 0; i < 4; ++i) {
            crc32[i] = (byte) ((crc >> ((3 - i) << 3)) & 0xFF);
        }
        return crc32;
    }

    /**
     * Copies into a new array of the given size, truncating or zero-padding: {1,2,3} with capacity
     * 5 gives {1,2,3,0,0}, and with capacity 2 gives {1,2}.
     */
    public static final int[] resize(int[] src, int capacity) {
        int[] tmp = new int[capacity];
        System.arraycopy(src, 0, tmp, 0, Math.min(capacity, src.length));
        return tmp;
    }

    public static final byte[] resize(byte[] src, int capacity) {
        byte[] tmp = new byte[capacity];
        System.arraycopy(src, 0, tmp, 0, Math.min(capacity, src.length));
        return tmp;
    }

    public static final int readInt(byte[] data, int start) {
        // Big-endian: bytes 0x12 0x34 0x56 0x78 give 0x12345678. The lower three bytes are masked
        // to undo sign extension, while the top byte's sign becomes the int's sign.
        return (data[start++] << 24) | (data[start++] << 16 & 0xFF0000) | (data[start++] << 8 & 0xFF00) | (data[start] & 0xFF);
    }

    /**
     * Inverse of readInt, writing four bytes from start with the most significant first.
     */
    public static final void writeInt(int value, byte[] data, int start) {
        data[start++] = (byte) ((value >> 24) & 0xFF);
        data[start++] = (byte) ((value >> 16) & 0xFF);
        data[start++] = (byte) ((value >> 8) & 0xFF);
        data[start] = (byte) (value & 0xFF);
    }

    public static URL url(String relative) {
        return url(relative, EngineConfig.BASE_URL);
    }

    public static URL url(String relative, @CheckForNull URL base) {
        URL url = null;
        try {
            if (base == null) {
                url = new URL(relative);
            } else {
                url = new URL(base, relative);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Compares the string forms, so equal text is enough and no host lookup by URL.equals can
     * occur. Two nulls are equal.
     */
    public static boolean urlEquals(@CheckForNull URL u1, @CheckForNull URL u2) {
        if (u1 == u2) {
            return true;
        } else if (u1 == null || u2 == null) {
            return false;
        } else {
            return u1.toString().equals(u2.toString());
        }
    }

    /**
     * A null context, a missing service or no active network gives false, but an exception while
     * asking gives true.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        try {
            if (ctx != null) {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return false;
                }

                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null) {
                    return false;
                }

                return info.isConnected();
            }
        } catch (Exception e) {
            return true;
        }
        return false;

    }

    /**
     * Appends params after '?', or after '&' if url already has a query. Keys are written raw and
     * values are Uri-encoded, so "a?x=1" with b mapped to "c d" gives "a?x=1&b=c%20d".
     */
    @NonNull
    public static String compositeUrl(@NonNull String url, @CheckForNull Map<String, Object> params) {
        StringBuilder b = LangUtils.acquireStringBuilder(url.length()).append(url);
        if (params != null && !params.isEmpty()) {
            if (!url.contains("?")) {
                b.append('?');
            } else {
                b.append('&');
            }
            int i = 0;
            Set<Map.Entry<String, Object>> set = params.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                i += 1;

                // A null value gives an empty value, as in "b=".
                b.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : Uri.encode(entry.getValue().toString()));
                if (i < set.size()) {
                    b.append('&');
                }
            }
        }
        return LangUtils.releaseStringBuilder(b);
    }

}
