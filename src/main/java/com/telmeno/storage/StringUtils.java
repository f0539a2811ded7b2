/*
 * Small string helpers: hex encoding of a string's bytes, case-insensitive substring search across
 * an array, a null-or-empty test, and random alphanumeric strings drawn from one shared
 * SecureRandom.
 */
package com.telmeno.storage;

import java.security.SecureRandom;

public class StringUtils {
    static SecureRandom rnd = new SecureRandom();

    public static String toHex(String arg) {
        StringBuilder sb = new StringBuilder(arg.length() * 2);
        // Uses the platform default charset, and %02x prints each byte as unsigned, so "Az" gives
        // 417a.
        byte[] bytes = arg.getBytes();

        for (byte b : bytes)
            sb.append(String.format("%02x", b));

        return sb.toString();
    }

    public static boolean containsIgnoreCase(String str, String[] searchArray) {
        // Tests whether an array element contains str, not the reverse: "ab" matches {"xABy"}, and
        // an empty array gives false.
        for (int i = 0; i < searchArray.length; i++)
            if (searchArray[i].toLowerCase().contains(str.toLowerCase()))
                return true;

        return false;
    }


    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static String randomAlphanumeric(int len) {
        String     ab    = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(ab.charAt(rnd.nextInt(ab.length())));

        return sb.toString();
    }
}
