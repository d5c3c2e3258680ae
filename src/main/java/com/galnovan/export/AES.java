/*
 * Builds ready-to-use AES ciphers for writing and reading backup files from a key string, with one
 * mode for encrypting and one for decrypting.
 */
package com.galnovan.export;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES ciphers for backup files, fully determined by the key (no IV is stored in the file).
 */
public class AES {

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key string's UTF-8 bytes are used as the AES key itself, so the key must encode to
        // 16, 24 or 32 bytes or init throws; the same string always gives the same key, so
        // decFileByKey undoes encFileByKey.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    public static Cipher encFileByKey(String key) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key);
    }

    public static Cipher decFileByKey(String key) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key);
    }
}
