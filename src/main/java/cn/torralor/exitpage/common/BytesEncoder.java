package cn.torralor.exitpage.common;

import android.util.Base64;

/**
 * Encodes bytes as standard Base64 text without line breaks.
 */
public final class BytesEncoder {
    public static String encode(byte[] bytes) {
        // NO_WRAP drops the line breaks that Base64.DEFAULT inserts every 76 characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
