/*
 * Turns any string into a fixed-length hex digest; the tests use md5String(url) as the cache file
 * name for downloaded audio.
 */
package com.eu.navitas.launcher10;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    /**
     * Lowercase hex MD5 of the string's UTF-8 bytes.
     */
    public static String md5String(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" pads each byte to two digits and prints negative bytes unsigned, e.g.
                // (byte) -1 gives "ff", so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
