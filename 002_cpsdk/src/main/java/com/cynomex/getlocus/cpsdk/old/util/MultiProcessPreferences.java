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

public class MultiProcessPreferences extends ContentProvider {
    private static final int GENERIC = 65536;
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_FLOAT = "float";
    private static final String TYPE_INT = "integer";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_STRING = "string";
    public static Uri contentUri;
    private static UriMatcher uriMatcher;

    private static final Uri buildUri(Context context, String rawKey, String type) {
        if (contentUri == null) {
            initUriMatcher(context);
        }
        return contentUri.buildUpon().appendPath(rawKey).appendPath(type).build();
    }

    private static void initUriMatcher(Context context) {
        String actualCode = new StringBuilder(String.valueOf(context.getPackageName())).append(".").append("CYNOMEX_CONTENT").toString();
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI(actualCode, "*/*", GENERIC);
        contentUri = Uri.parse("content://" + actualCode);
    }

    public boolean onCreate() {
        if (uriMatcher == null) {
            initUriMatcher(getContext());
        }
        return true;
    }

    public String getType(@NonNull Uri uri) {
        return "vnd.android.cursor.item/vnd.CYNOMEX_CONTENT.item";
    }

    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case GENERIC:
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().clear().commit();
                return 0;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @SuppressLint({"NewApi"})
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case GENERIC:
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
                for (Map.Entry<String, Object> entry : values.valueSet()) {
                    Object value = entry.getValue();
                    String key = (String) entry.getKey();
                    if (value == null) {
                        editor.remove(key);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, ((Boolean) value).booleanValue());
                    } else if (value instanceof Long) {
                        editor.putLong(key, ((Long) value).longValue());
                    } else if (value instanceof Integer) {
                        editor.putInt(key, ((Integer) value).intValue());
                    } else if (value instanceof Float) {
                        editor.putFloat(key, ((Float) value).floatValue());
                    } else {
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                }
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
        switch (uriMatcher.match(uri)) {
            case GENERIC:
                // The path is <key>/<type>
                String rawKey = (String) uri.getPathSegments().get(0);
                String type = (String) uri.getPathSegments().get(1);
                MatrixCursor cursor = new MatrixCursor(new String[]{rawKey});
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                if (!preferences.contains(rawKey)) {
                    return cursor;
                }
                MatrixCursor.RowBuilder builder = cursor.newRow();
                Object obj = null;
                if (TYPE_STRING.equals(type)) {
                    obj = preferences.getString(rawKey, null);
                } else if (TYPE_BOOLEAN.equals(type)) {
                    // Booleans are returned as 1 / 0
                    obj = Integer.valueOf(preferences.getBoolean(rawKey, false) ? 1 : 0);
                } else if (TYPE_LONG.equals(type)) {
                    obj = Long.valueOf(preferences.getLong(rawKey, 0));
                } else if (TYPE_INT.equals(type)) {
                    obj = Integer.valueOf(preferences.getInt(rawKey, 0));
                } else if (TYPE_FLOAT.equals(type)) {
                    obj = Float.valueOf(preferences.getFloat(rawKey, 0.0f));
                } else {
                    throw new IllegalArgumentException("Unsupported type " + uri);
                }
                builder.add(obj);
                return cursor;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private static String getStringOrDefault(Cursor cursor, String defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        String result = defaultValue;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    private static boolean getBooleanOrDefault(Cursor cursor, boolean defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        boolean result = defaultValue;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0) > 0;
        }
        cursor.close();
        return result;
    }

    public static PreferenceReader getReader(Context context) {
        return new PreferenceReader(context);
    }

    public static class PreferenceReader {
        private Context context;

        private PreferenceReader(Context context) {
            this.context = context;
        }

        public String getString(String key, String defaultValue) {
            return MultiProcessPreferences.getStringOrDefault(context.getContentResolver()
                    .query(MultiProcessPreferences.buildUri(context, key, TYPE_STRING), null, null, null, null), defaultValue);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return MultiProcessPreferences.getBooleanOrDefault(context.getContentResolver()
                    .query(MultiProcessPreferences.buildUri(context, key, TYPE_BOOLEAN), null, null, null, null), defaultValue);
        }
    }
}
