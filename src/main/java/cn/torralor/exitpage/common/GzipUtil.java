/*
 * Compresses the bytes of a string with GZIP in the charset field, UTF-8 by default, and returns
 * them encoded as text by BytesEncoder.
 */
package cn.torralor.exitpage.common;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public final class GzipUtil {
    public static String charset = "UTF-8";

    public static String compressToString(String input) throws IOException {
        String encoding = charset;
        // Null or empty input is returned unchanged. Closing the GZIP stream before reading the
        // buffer writes the trailer, so the byte array is complete.
        if (!TextUtils.isEmpty(input)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            gos.write(input.getBytes(encoding));
            gos.close();
            byte[] compressed = baos.toByteArray();
            return BytesEncoder.encode(compressed);
        } else {
            return input;
        }
    }
}
