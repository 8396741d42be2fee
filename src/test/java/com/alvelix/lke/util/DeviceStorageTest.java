/*
 * Robolectric tests that exercise ProviderHelper's key-value calls through a freshly built
 * activity's content resolver, and the use-code and device-id files that ApplicationController and
 * RequestHelper keep under external storage. The file checks compare what the file holds with what
 * CryptoUtil.decode and RequestHelper.buildUuidKey give back. The rows helper counts rows straight
 * through the resolver rather than through ProviderHelper, so a replace that appended a second row
 * would be caught.
 */
package com.alvelix.lke.util;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.privoder.LkeContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The key-value store behind the manifest's provider, and the encrypted device id and use-code files. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStorageTest {

    private Activity activity;
    private ApplicationController app;

    @Before
    public void setUp() {
        // Each test gets a new activity, and its content resolver is what ProviderHelper and rows
        // work through.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = ApplicationController.getInstance();
    }

    /**
     * Counts the rows matching name=? directly, so duplicate rows for one key show up as a count
     * above 1. The cursor is closed in finally even if getCount throws.
     */
    private int rows(String key) {
        Cursor c = activity.getContentResolver().query(LkeContract.LkeKvColumns.CONTENT_URI, null, "name=?",
                new String[] {key}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void keyValueStorePutsReplacesAndClears() {
        String key = "it's \"k\"";
        assertNull(ProviderHelper.getValue(activity, key));
        assertFalse(ProviderHelper.hasKey(activity, key));
        assertTrue(ProviderHelper.putValue(activity, key, "a,b"));
        // A second key that clearValue must leave alone, as checked at the end of the test.
        assertTrue(ProviderHelper.putValue(activity, "other", "x"));
        assertEquals("a,b", ProviderHelper.getValue(activity, key));
        assertTrue(ProviderHelper.putValue(activity, key, "c"));
        assertEquals("c", ProviderHelper.getValue(activity, key));
        // After two puts to the same key, only one row exists, so a put replaces the old row
        // rather than adding one.
        assertEquals(1, rows(key));
        assertTrue(ProviderHelper.hasKey(activity, key));
        ProviderHelper.clearValue(activity, key);
        assertNull(ProviderHelper.getValue(activity, key));
        assertFalse(ProviderHelper.hasKey(activity, key));
        assertEquals(0, rows(key));
        assertEquals("x", ProviderHelper.getValue(activity, "other"));
    }

    @Test
    public void useCodeFileKeepsOnlyEightCharacterCodes() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), app.getDefaultTag() + "/data/uuidusecode");
        assertFalse(app.hasUseCode());
        app.setUseCode("ABCD1234");
        assertTrue(app.hasUseCode());
        assertTrue(file.isFile());
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The file must not hold the plain code. Decoding with the uuid key restores it, and a key
        // with one extra character yields "".
        assertFalse(text.contains("ABCD1234"));
        assertEquals("ABCD1234", RequestHelper.loadUseCode());
        assertEquals("ABCD1234", CryptoUtil.decode(text, RequestHelper.buildUuidKey(), true));
        assertEquals("", CryptoUtil.decode(text, RequestHelper.buildUuidKey() + "x", true));

        // Seven- and nine-character codes are still saved with true, but loading them gives "".
        assertTrue(RequestHelper.saveUseCode("ABC1234"));
        assertEquals("", RequestHelper.loadUseCode());
        assertTrue(RequestHelper.saveUseCode("ABCD12345"));
        assertEquals("", RequestHelper.loadUseCode());

        // The value "delete" removes the file instead of being stored.
        app.setUseCode("delete");
        assertFalse(file.exists());
        assertFalse(app.hasUseCode());
        assertEquals("", app.getUseCode());
    }

    @Test
    public void deviceIdIsStoredEncryptedAndKept() throws Exception {
        // getUuid runs first, so uuidlog exists before it is read below.
        String uuid = app.getUuid();
        assertTrue(uuid.length() >= 5);
        File file = new File(Environment.getExternalStorageDirectory(), app.getDefaultTag() + "/data/uuidlog");
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertFalse(text.contains(uuid));
        assertEquals(uuid, CryptoUtil.decode(text, RequestHelper.buildUuidKey(), true));

        // The file wins over the provider's copy; without either a new id is made.
        ProviderHelper.clearValue(activity, "deviceid");
        // With only the provider's copy cleared, the file still supplies the same id.
        assertEquals(uuid, RequestHelper.getUuid(activity));
        assertTrue(file.delete());
        ProviderHelper.clearValue(activity, "deviceid");
        // With both the file and the provider's copy gone, a new id is made and written back to
        // the file, as loadStoredUuid()[0] shows.
        String fresh = RequestHelper.getUuid(activity);
        assertNotEquals(uuid, fresh);
        assertEquals(fresh, RequestHelper.loadStoredUuid()[0]);
    }
}
