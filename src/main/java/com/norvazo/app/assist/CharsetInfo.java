/*
 * Looks up the JVM's installed charsets through a lazily filled static map, encodes text with a
 * named charset, and guesses the encoding of a byte array. The single-charset helpers all read
 * availableCharsetsCache through loadAvailableCharsets, and each expects a name that is a key of
 * that map. getEncoding checks byte-order marks first, then scans for the first byte sequence that
 * looks like UTF-8 or Shift_JIS.
 */
package com.norvazo.app.assist;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.SortedMap;

public class CharsetInfo {
    public static final String TAG;
    /**
     * Holds the result of Charset.availableCharsets() and is reloaded whenever it is null or
     * empty.
     */
    public static SortedMap availableCharsetsCache;

    static {
        // the anonymous class resolves to this class as its enclosing class
        Class<?> enclosingClass = new Object() {
        }.getClass().getEnclosingClass();
        Objects.requireNonNull(enclosingClass);
        TAG = enclosingClass.getSimpleName();
    }

    public static SortedMap loadAvailableCharsets() {
        SortedMap sortedMap = availableCharsetsCache;
        if (sortedMap == null || sortedMap.size() == 0) {
            availableCharsetsCache = Charset.availableCharsets();
        }
        return availableCharsetsCache;
    }

    public static boolean canEncode(String charsetName) {
        // The name must be a key of the map. For an unknown name, get returns null and this call
        // throws NullPointerException.
        return ((Charset) loadAvailableCharsets().get(charsetName)).canEncode();
    }

    public static String[] getAliases(String charsetName) {
        Iterator<String> it = ((Charset) loadAvailableCharsets().get(charsetName)).aliases().iterator();
        ArrayList arrayList = new ArrayList();
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return (String[]) arrayList.toArray(new String[0]);
    }

    public static String[] getAvailableCharsets() {
        // The keys are canonical names in the map's sorted order, so the returned array is sorted
        // the same way.
        Iterator it = loadAvailableCharsets().keySet().iterator();
        ArrayList arrayList = new ArrayList();
        while (it.hasNext()) {
            arrayList.add((String) it.next());
        }
        return (String[]) arrayList.toArray(new String[0]);
    }

    public static String getDisplayName(String charsetName) {
        return ((Charset) loadAvailableCharsets().get(charsetName)).displayName();
    }

    public static byte[] getEncodedBytes(String charsetName, String text) {
        byte[] bytes = null;
        try {
            // An unsupported name is logged and the method returns null, so callers must handle
            // null.
            bytes = text.getBytes(charsetName);
            for (byte b : bytes) {
                String.format("0x%1$02X, ", Integer.valueOf(b & 255));
            }
        } catch (UnsupportedEncodingException e) {
            String msg = e.getMessage() + " - " + e.getCause();
            Log.e(TAG, msg);
        }
        return bytes;
    }

    public static String getEncoding(byte[] bytes, int length) {
        while (true) {
            // All checks are bounded by length, not bytes.length, so the array must hold at least
            // length bytes. UTF-32 marks are only tested when length is a multiple of 4.
            boolean utf32Candidate = 4 <= length && length % 4 == 0;
            if (utf32Candidate) {
                // As signed bytes, -2 and -1 are 0xFE and 0xFF, so this matches 00 00 FE FF. The
                // next check matches FF FE 00 00.
                if (bytes[0] == 0 && bytes[1] == 0 && -2 == bytes[2] && -1 == bytes[3]) {
                    return "UTF-32BE";
                }
                if (bytes[3] == 0 && bytes[2] == 0 && -2 == bytes[1] && -1 == bytes[0]) {
                    return "UTF-32LE";
                }
            }
            boolean utf16Candidate = 2 <= length && length % 2 == 0;
            // UTF-16 marks need an even length. An FF FE that opens a UTF-32LE mark has already
            // been caught above.
            if (utf16Candidate) {
                byte first = bytes[0];
                if (-2 == first && -1 == bytes[1]) {
                    return "UTF-16BE";
                }
                if (-2 == bytes[1] && -1 == first) {
                    return "UTF-16LE";
                }
            }
            String utf8 = "UTF-8";
            boolean hasBomLength = 3 <= length;
            // The values -17, -69 and -65 are EF BB BF, the UTF-8 byte-order mark.
            if (hasBomLength && -17 == bytes[0] && -69 == bytes[1] && -65 == bytes[2]) {
                return "UTF-8";
            }
            // Each window is six bytes long, and offsets only go up to length - 7. Input shorter
            // than 7 bytes therefore skips the scan and returns UTF-8. The first offset where any
            // pattern matches decides the result.
            for (int offset = 0; offset < length - 6; offset++) {
                int[] chunk = new int[6];
                for (int j = 0; j < 6; j++) {
                    chunk[j] = bytes[offset + j] & 255;
                }
                boolean utf8TwoByte = 194 <= chunk[0] && 223 >= chunk[0] && 128 <= chunk[1] && 191 >= chunk[1];
                boolean utf8ThreeByte = 224 <= chunk[0] && 239 >= chunk[0] && 128 <= chunk[1] && 191 >= chunk[1] && 128 <= chunk[2] && 191 >= chunk[2];
                boolean utf8FourByte = 240 <= chunk[0] && 247 >= chunk[0] && 128 <= chunk[1] && 191 >= chunk[1] && 128 <= chunk[2] && 191 >= chunk[2] && 128 <= chunk[3] && 191 >= chunk[3];
                boolean utf8FiveByte = 248 <= chunk[0] && 251 >= chunk[0] && 128 <= chunk[1] && 191 >= chunk[1] && 128 <= chunk[2] && 191 >= chunk[2] && 128 <= chunk[3] && 191 >= chunk[3] && 128 <= chunk[4] && 191 >= chunk[4];
                boolean utf8SixByte = 252 <= chunk[0] && 253 >= chunk[0] && 128 <= chunk[1] && 191 >= chunk[1] && 128 <= chunk[2] && 191 >= chunk[2] && 128 <= chunk[3] && 191 >= chunk[3] && 128 <= chunk[4] && 191 >= chunk[4] && 128 <= chunk[5] && 191 >= chunk[5];
                if (utf8TwoByte || utf8ThreeByte || utf8FourByte || utf8FiveByte || utf8SixByte) {
                    return utf8;
                }
                // UTF-8 is tested first at each offset. E3 81 82 (227, 129, 130) returns UTF-8
                // even though 227 is also a Shift_JIS lead byte. 82 A0 (130, 160) fails every
                // UTF-8 form and returns Shift_JIS.
                boolean sjisLeadByte = (129 <= chunk[0] && 159 >= chunk[0]) || (224 <= chunk[0] && 239 >= chunk[0]);
                if (sjisLeadByte && ((64 <= chunk[1] && 126 >= chunk[1]) || (128 <= chunk[1] && 252 >= chunk[1]))) {
                    return "Shift_JIS";
                }
            }
            // Plain ASCII, or data that matches no pattern, defaults to UTF-8.
            return "UTF-8";
        }
    }
}
