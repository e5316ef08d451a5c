/*
 * Hashes the UTF-8 bytes of a string with MD5 and turns the 16-byte digest into lower-case hex,
 * two characters per byte.
 */
package com.ft.login.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string as 32 hex characters.
 */
public class AbMd5 {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String getMD5String(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(str.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // The high nibble comes first, and masking with 0x0f undoes the sign extension of
                // negative bytes, e.g. byte -1 (0xff) gives 'f' then 'f'.
                out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime has MD5.
            throw new IllegalStateException(e);
        }
    }
}
