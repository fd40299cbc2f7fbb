/*
 * Serves the app's default SharedPreferences to other processes through content URIs shaped as
 * authority/key/type, where the authority is the package name plus a fixed suffix. Reader2 and
 * PreferenceReader build such a URI, query it through the ContentResolver, and decode the
 * one-column cursor with readString or readBoolean. Writer gathers values in ContentValues and
 * sends them to insert, which maps each Java type to an editor put call. Within one process the
 * static matcher and baseUri are shared by provider and client code, and whichever of onCreate or
 * buildUri runs first creates them.
 */
package com.cynomex.getlocus.cpsdk.old.util;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.util.Map;
import java.util.Set;

// Exposes the default SharedPreferences to other processes through a ContentProvider
public class MultiProcessPreferences extends ContentProvider {


    /**
     * Null until initMatcher runs; delete, insert and query use it without a null check, so they
     * depend on onCreate having run first.
     */
    private static UriMatcher matcher;
    public static Uri baseUri;


    private static void initMatcher(Context context) {

        String authority = context.getPackageName() + "." + "CYNOMEX_CONTENT";//content://com.pkg.CYNOMEX_CONTENT

        matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Each "*" matches one whole path segment, so a URI with one or three segments gets
        // NO_MATCH and every operation throws.
        matcher.addURI(authority, "*/*", 0x10000);//content://com.pkg.CYNOMEX_CONTENT/key/type

        baseUri = Uri.parse("content://" + authority);

    }

    public boolean onCreate() {

        // Skips rebuilding when buildUri has already initialised the matcher in this process.
        if (matcher == null) {
            initMatcher(getContext());
        }

        return true;
    }

    public String getType(@NonNull Uri uri) {
        return "vnd.android.cursor.item/vnd.CYNOMEX_CONTENT.item";
    }


    /**
     * Ignores the selection and both path segments: any matching URI clears every key
     * synchronously and still reports 0 rows.
     */
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        switch (matcher.match(uri)) {

            case 0x10000:

                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().clear().commit();

                return 0;


            default:

                throw new IllegalArgumentException("Unsupported uri " + uri);
        }

    }


    @SuppressLint("NewApi")
    public Uri insert(@NonNull Uri uri, ContentValues values) {

        switch (matcher.match(uri)) {

            case 0x10000:

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
                // Keys come from the ContentValues, not the URI, so the path segments only have to
                // satisfy the two-segment pattern.
                Set<Map.Entry<String, Object>> valueSet = values.valueSet();

                for (Map.Entry<String, Object> item : valueSet) {

                    Object value = item.getValue();
                    String key = item.getKey();

                    if (value == null) {

                        editor.remove(key);

                    } else if (value instanceof String) {

                        editor.putString(key, (String) value);

                    } else if (value instanceof Boolean) {

                        editor.putBoolean(key, (Boolean) value);

                    } else if (value instanceof Long) {

                        editor.putLong(key, (Long) value);

                    } else if (value instanceof Integer) {

                        editor.putInt(key, (Integer) value);

                    } else if (value instanceof Float) {

                        editor.putFloat(key, (Float) value);

                    } else {//Unsupported

                        // Throwing here discards the whole batch, because the editor is never
                        // applied.
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }

                }

                // apply writes to disk in the background; commit blocks until the write finishes.
                if (Build.VERSION.SDK_INT > 8) {
                    editor.apply();
                } else {
                    editor.commit();
                }

                return null;


            default:

                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }


    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        switch (matcher.match(uri)) {

            case 0x10000:

                // The segments come back decoded, so a key that buildUri encoded is matched as
                // originally given.
                String key = uri.getPathSegments().get(0);
                String type = uri.getPathSegments().get(1);

                // The single column is named after the key; readers read column 0, so the name is
                // never used.
                MatrixCursor cursor = new MatrixCursor(new String[]{key});

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

                if (!preferences.contains(key)) //cannot use null value
                {
                    return cursor;
                }

                MatrixCursor.RowBuilder builder = cursor.newRow();

                Object o = null;

                if ("string".equals(type)) {

                    o = preferences.getString(key, null);

                } else if ("boolean".equals(type)) {

                    // Booleans travel as 1 or 0 because a cursor has no boolean type; readBoolean
                    // maps any value above 0 back to true.
                    o = preferences.getBoolean(key, false) ? 1 : 0;

                } else if ("long".equals(type)) {

                    o = preferences.getLong(key, 0);

                } else if ("integer".equals(type)) {

                    o = preferences.getInt(key, 0);

                } else if ("float".equals(type)) {

                    o = preferences.getFloat(key, 0);

                } else {
                    // An unknown type throws even when the key exists. A known type that differs
                    // from the stored one makes SharedPreferences throw ClassCastException.
                    throw new IllegalArgumentException("Unsupported type " + uri);
                }


                builder.add(o);

                return cursor;


            default:

                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }


    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }


    /**
     * Returns the default for a null cursor and for an empty cursor, which query returns when the
     * key is absent. Closes the cursor it was given.
     */
    private static String readString(Cursor cursor, String defaultValue) {

        if (cursor == null) {
            return defaultValue;
        }

        String value = defaultValue;

        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }

        cursor.close();

        return value;

    }

    /**
     * Example: a stored true arrives as 1, and 1 > 0 gives true; a stored false arrives as 0 and
     * gives false.
     */
    private static boolean readBoolean(Cursor cursor, boolean defaultValue) {

        if (cursor == null) {
            return defaultValue;
        }

        boolean value = defaultValue;

        if (cursor.moveToFirst()) {
            value = (cursor.getInt(0) > 0);
        }

        cursor.close();

        return value;

    }


    public static Reader2 reader(Context context) {
        return new Reader2(context);
    }


    /**
     * appendPath encodes each value, so a key such as "a/b" becomes the one segment "a%2Fb" and
     * still matches the two-segment pattern.
     */
    private static final Uri buildUri(Context context, String key, String type) {

        if (baseUri == null) {
            initMatcher(context);
        }

        return baseUri.buildUpon()
                .appendPath(key)
                .appendPath(type)
                .build();
    }


    public static class Reader2 {


        private Context context;


        private Reader2(Context context) {
            this.context = context;
        }


        /**
         * The Writer gets the same Context, so its insert reaches the same authority.
         */
        public Writer edit2() {
            return new Writer(this.context);
        }

        public String getString(String key, String defaultValue) {

            Cursor cursor = context.getContentResolver().query(buildUri(context, key, "string"), null, null, null, null);

            return readString(cursor, defaultValue);

        }

        public boolean getBoolean(String key, boolean defaultValue) {

            Cursor cursor = context.getContentResolver().query(buildUri(context, key, "boolean"), null, null, null, null);

            return readBoolean(cursor, defaultValue);
        }


    }


    public static class Writer {


        /**
         * Values are never cleared, so calling commit2 again resends everything put so far.
         */
        private ContentValues values = new ContentValues();
        Context context;


        private Writer(Context context) {
            this.context = context;
        }

        public void commit2() {
            context.getContentResolver().insert(buildUri(context, "key", "type"), values);
        }

        /**
         * Behaves exactly like commit2.
         */
        public void apply() {
            commit2();
        }

        public Writer putBoolean(String key, boolean value) {

            values.put(key, value);

            return this;
        }


    }

    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_STRING = "string";

    public static PreferenceReader getReader(Context context) {
        return new PreferenceReader(context);
    }

    /**
     * Reads like Reader2, but builds its type segments from the constants above.
     */
    public static class PreferenceReader {
        private Context context;

        private PreferenceReader(Context context) {
            this.context = context;
        }

        public String getString(String key, String defaultValue) {
            return MultiProcessPreferences.readString(context.getContentResolver()
                    .query(MultiProcessPreferences.buildUri(context, key, TYPE_STRING), null, null, null, null), defaultValue);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return MultiProcessPreferences.readBoolean(context.getContentResolver()
                    .query(MultiProcessPreferences.buildUri(context, key, TYPE_BOOLEAN), null, null, null, null), defaultValue);
        }
    }

}
