package com.github.shadowsocks.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and iv given as text (their UTF-8 bytes); the cipher text is
 * Base64.
 */
public class Encryptor {

    private static final String TAG = "Encryptor";

    /**
     * Returns "" for empty input or when the text cannot be decrypted.
     */
    public static String decrypt(String key, String iv, String data) {
        if (StringUtils.isEmpty(data)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            byte[] plain = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            VayLog.e(TAG, "decrypt", e);
            return "";
        }
    }
}
