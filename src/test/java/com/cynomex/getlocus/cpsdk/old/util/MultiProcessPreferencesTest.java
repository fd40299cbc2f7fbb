package com.cynomex.getlocus.cpsdk.old.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessPreferencesTest {

    private static final String AUTHORITY = "com.cynomex.getlocus.cpsdk.CYNOMEX_CONTENT";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static Uri uri(String key, String type) {
        return Uri.parse("content://" + AUTHORITY + "/" + key + "/" + type);
    }

    /**
     * An empty cursor gives null; try-with-resources closes the cursor either way.
     */
    private String queryString(String key) {
        try (Cursor cursor = resolver.query(uri(key, "string"), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Insert, query by key and type, and delete through the content URI, for either provider. */
    private void assertProviderRoundTrip() {
        ContentValues values = new ContentValues();
        values.put("name", "locus");
        values.put("count", 3);
        // The URI's key and type are placeholders here, because each ContentValues entry is stored
        // under its own name and read back by that name.
        resolver.insert(uri("key", "type"), values);
        assertEquals("locus", queryString("name"));
        try (Cursor cursor = resolver.query(uri("count", "integer"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(3, cursor.getInt(0));
        }
        // An absent key yields an empty cursor rather than an error.
        assertEquals(null, queryString("absent"));

        // Deleting through the placeholder URI also removes "name", so the delete is not limited
        // to the key in the path.
        resolver.delete(uri("key", "type"), null, null);
        assertEquals(null, queryString("name"));
    }

    @Test
    public void manifestProviderStoresQueriesAndDeletes() {
        assertProviderRoundTrip();
    }

    @Test
    public void oldPackageProviderStoresQueriesAndDeletes() {
        // Registers the old-package provider class on the same authority, so the round trip below
        // goes through it.
        Robolectric.setupContentProvider(com.cynomex.getlocus.cpsdk.old.MultiProcessPreferences.class, AUTHORITY);
        assertProviderRoundTrip();
    }

    @Test
    public void bothReaderApisReadWhatWasWritten() {
        // One value goes through edit2 with apply and the other straight into the default
        // SharedPreferences with commit; both readers must see both values.
        MultiProcessPreferences.reader(context).edit2().putBoolean("enabled", true).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("title", "hello").commit();

        assertTrue(MultiProcessPreferences.reader(context).getBoolean("enabled", false));
        assertTrue(MultiProcessPreferences.getReader(context).getBoolean("enabled", false));
        assertEquals("hello", MultiProcessPreferences.reader(context).getString("title", "none"));
        assertEquals("hello", MultiProcessPreferences.getReader(context).getString("title", "none"));
        // Missing keys return the caller's defaults.
        assertFalse(MultiProcessPreferences.getReader(context).getBoolean("missing", false));
        assertEquals("none", MultiProcessPreferences.getReader(context).getString("missing", "none"));
    }
}
