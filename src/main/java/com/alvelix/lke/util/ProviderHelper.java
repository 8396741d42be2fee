/*
 * Reads and writes string values keyed by name through the content provider at one fixed URI;
 * putValue updates an existing row first and inserts only when no row matched.
 */
package com.alvelix.lke.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alvelix.lke.privoder.LkeContract;

/**
 * 键值存储, 经由LkeKVContentProvider(列name, val)
 */
public class ProviderHelper {

    private static final Uri URI = LkeContract.LkeKvColumns.CONTENT_URI;

    public static String getValue(Context context, String key) {
        Cursor cursor = context.getContentResolver().query(URI, new String[]{"val"}, "name=?", new String[]{key}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is read; no row gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closed in finally so the cursor is released even if reading throws.
            cursor.close();
        }
    }

    public static boolean putValue(Context context, String key, String value) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("val", value);
        if (resolver.update(URI, values, "name=?", new String[]{key}) > 0) {
            return true;
        }
        Uri uri = resolver.insert(URI, values);
        // Counts as stored only if the provider returns a URI whose last segment parses to an id
        // of zero or more.
        return uri != null && ContentUris.parseId(uri) >= 0;
    }

    public static void clearValue(Context context, String key) {
        context.getContentResolver().delete(URI, "name=?", new String[]{key});
    }

    public static boolean hasKey(Context context, String key) {
        return getValue(context, key) != null;
    }
}
