package cn.torralor.exitpage.common;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Upload encoding: DES/ECB/PKCS5Padding with the fixed 8-byte key, output as lowercase hex. The
 * statistics collector decodes with the same key.
 */
public final class DesCipher {
    private static final String KEY = "tr0exitp";

    public DesCipher() {
    }

    /**
     * The key does not depend on the context.
     */
    public DesCipher(Context context) {
        this();
    }

    /**
     * The text is encrypted as UTF-8.
     */
    public final String encryptHex(String text) throws GeneralSecurityException, UnsupportedEncodingException {
        // US-ASCII gives one byte per character, and DES needs exactly 8 key bytes.
        SecretKeySpec key = new SecretKeySpec(KEY.getBytes("US-ASCII"), "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS5 pads up to the next whole 8-byte block, and hex doubles the length. For example, 5
        // bytes of text give 8 bytes, which is 16 hex characters.
        byte[] bytes = cipher.doFinal(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xf masks undo the sign extension of negative bytes, so each byte always gives
            // two digits.
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(bytes[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Check text (ngis) of a ugc row: the id and the four counters joined with ",", encrypted.
     * Returns "" when the encryption fails.
     */
    public final String encryptCode(int id, int v, int c, int l, int s) {
        try {
            // For example, id 7 with counters 3, 1, 0, 0 encrypts "7,3,1,0,0".
            return encryptHex(id + "," + v + "," + c + "," + l + "," + s);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
