/*
 * Stand-in for the maker's native signing library (com.alvelix.ndk.clsA), which can't be had:
 * VgetAC returns the MD5 hex digest of its input, VgetAK a key made from the context's package
 * name. It decodes nothing.
 */
package com.alvelix.ndk;

import android.content.Context;

import java.security.MessageDigest;

public class clsA {

    public static String VgetAC(String input, Context context) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String VgetAK(Context context) {
        return VgetAC(context.getPackageName(), context);
    }
}
