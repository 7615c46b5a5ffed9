/*
 * Decrypts Base64 text into a UTF-8 string using AES under a fixed key held in the class.
 */
package me.dortetix.xiaoha.stream;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backup line lists come as Base64 of the JSON encrypted with AES under the app's key.
 */
public class CryptoUtil {
    public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    public static final byte[] KEY = "xh-line-list-key".getBytes(StandardCharsets.UTF_8);

    public static String decrypt(String encoded) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // ECB mode takes no IV, so the key alone initialises the cipher.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // Base64.DEFAULT accepts line breaks in the input. A wrong key or damaged text makes
        // doFinal throw, and the throws clause passes that to the caller.
        byte[] plain = cipher.doFinal(Base64.decode(encoded, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
