/*
 * Static wrappers over android.util.Base64 with NO_WRAP, so encoded text has no line breaks.
 */
package com.alvelix.lke.util;

import android.util.Base64;

/**
 * Base64, 不换行
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
