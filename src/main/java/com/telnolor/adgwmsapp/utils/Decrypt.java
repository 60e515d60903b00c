package com.telnolor.adgwmsapp.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Transform applied to the typed password before login: the server keeps and compares the
 * SHA-256 digest, never the plain text. Example: "1234" gives
 * "03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4".
 */
public class Decrypt {

    /** Lower-case hex SHA-256 of the UTF-8 bytes of text. */
    public static String get(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
