/*
 * Hashes a string with MD5 over its UTF-8 bytes, treating null as empty, and returns the digest as
 * lowercase hex.
 */
package com.lf.lfbase.util;

import java.security.MessageDigest;

/**
 * MD5 摘要.
 */
public final class Md5Util {

    /** 32 位小写十六进制 (UTF-8; null 按 "") */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each of the 16 digest bytes becomes two hex digits; %02x prints a negative byte such
            // as -1 as ff.
            for (int i = 0; i < d.length; i++)
                sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
