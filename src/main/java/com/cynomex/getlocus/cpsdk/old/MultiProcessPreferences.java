package com.cynomex.getlocus.cpsdk.old;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.util.Map;

public class MultiProcessPreferences extends ContentProvider {

	public static Uri contentUri;
	private static UriMatcher uriMatcher;

	private static void initUriMatcher(Context context) {
		// Authority is the package name plus ".CYNOMEX_CONTENT", e.g.
		// "com.example.app.CYNOMEX_CONTENT". It must match the provider's manifest declaration.
		String authority = context.getPackageName() + "." + "CYNOMEX_CONTENT";
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "*/*", 0x10000);
		contentUri = Uri.parse("content://" + authority);
	}

	@Override
	public boolean onCreate() {
		if (uriMatcher == null)
			initUriMatcher(getContext());

		return true;
	}

	@Override
	public String getType(@NonNull Uri uri) {
		return "vnd.android.cursor.item/vnd.CYNOMEX_CONTENT.item";
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
			case 0x10000:
				// Clears every key whatever the URI's key segment is, commits synchronously and
				// reports 0 rows.
				PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().clear().commit();
				return 0;

			default:
				throw new IllegalArgumentException("Unsupported uri " + uri);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		switch (uriMatcher.match(uri)) {
			case 0x10000:
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();

				// A null value removes its key and each supported type maps to its typed put; any
				// other type throws before anything is applied, so the earlier puts in this editor
				// are never saved.
				for (Map.Entry<String, Object> entry : values.valueSet()) {
					Object value = entry.getValue();
					String key = entry.getKey();

					if (value == null)
						editor.remove(key);
					else if (value instanceof String)
						editor.putString(key, (String) value);
					else if (value instanceof Boolean)
						editor.putBoolean(key, (Boolean) value);
					else if (value instanceof Long)
						editor.putLong(key, (Long) value);
					else if (value instanceof Integer)
						editor.putInt(key, (Integer) value);
					else if (value instanceof Float)
						editor.putFloat(key, (Float) value);
					else
						throw new IllegalArgumentException("Unsupported type " + uri);
				}
				// apply exists from API 9, so newer systems save asynchronously and older ones
				// fall back to the blocking commit.
				if (android.os.Build.VERSION.SDK_INT > 8)
					editor.apply();
				else
					editor.commit();

				return null;

			default:
				throw new IllegalArgumentException("Unsupported uri " + uri);
		}
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Object value = null;
		SharedPreferences preferences = null;

		switch (uriMatcher.match(uri)) {
			case 0x10000:
				String key = uri.getPathSegments().get(0);
				String type = uri.getPathSegments().get(1);

				MatrixCursor matrixcursor = new MatrixCursor(new String[]{key});
				preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
				// A missing key gives a cursor whose only column is the key and which has no rows,
				// so callers can tell it apart from a stored value.
				if (!preferences.contains(key))
					return matrixcursor;

				MatrixCursor.RowBuilder rowBuilder = matrixcursor.newRow();

				// The type segment picks the getter, one of "string", "boolean", "long", "integer"
				// or "float"; booleans come back as 1 or 0 because a cursor has no boolean type,
				// and an unknown type throws.
				if ("string".equals(type))
					value = preferences.getString(key, null);
				else if ("boolean".equals(type))
					value = preferences.getBoolean(key, false) ? 1 : 0;
				else if ("long".equals(type))
					value = preferences.getLong(key, 0);
				else if ("integer".equals(type))
					value = preferences.getInt(key, 0);
				else if ("float".equals(type))
					value = preferences.getFloat(key, 0);
				else
					throw new IllegalArgumentException("Unsupported type " + uri);

				rowBuilder.add(value);

				return matrixcursor;

			default:
				throw new IllegalArgumentException("Unsupported uri " + uri);
		}
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
