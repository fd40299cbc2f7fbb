/*
 * Base for message payloads. It stamps each payload with its creation time, saves it as
 * pretty-printed JSON in the private "payloads" SharedPreferences, and orders payloads newest
 * first. Static helpers build an ActionPayload from a data map, let callers watch the store for
 * changes, and wipe it along with every notification the app has posted.
 */
package com.cynomex.getlocus.cpsdk.payload;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;
import java.util.Set;

public abstract class Payload implements Comparable {

	private static final Gson gson = new GsonBuilder().setPrettyPrinting()
			.create();

	long createdAt = System.currentTimeMillis();
	@Nullable
	transient RemoteMessage message;

	Payload() {
	}

	Payload(@NonNull RemoteMessage message) {
		this.message = message;
	}

	@NonNull
	public static ActionPayload parse(Map map) {
		// Only a map with exactly one entry is searched for an "action" key. A failed String cast
		// on that entry is ignored, and every other case falls through to create(map, "").
		Set<Map.Entry<String, Object>> set = map.entrySet();
		if (set.size() == 1)
			for (Map.Entry entry : set) {
				try {
					if (!((String) entry.getKey()).contains("action"))
						continue;
					return ActionPayload.create(map, (String) entry.getValue());
				} catch (Exception e) {
				}
			}
		return ActionPayload.create(map, "");
	}

	public static void clearAll(Context context) {
		notificationManager(context).cancelAll();
		// Cancels all of this app's notifications and empties the whole payload store. Registered
		// listeners then hear the change.
		preferences(context).edit().clear().apply();
	}

	public static void registerListener(@NonNull Context context,
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		preferences(context).registerOnSharedPreferenceChangeListener(listener);
	}

	public static void unregisterListener(@NonNull Context context,
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		preferences(context).unregisterOnSharedPreferenceChangeListener(
				listener);
	}

	private static SharedPreferences preferences(@NonNull Context context) {
		return context.getSharedPreferences("payloads", Context.MODE_PRIVATE);
	}

	private static NotificationManager notificationManager(Context context) {
		return (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected abstract String getType();

	public final Payload save(@NonNull Context context) {
		// The key is createdAt, then "|", then the type; for example, 1000|action. A second
		// payload of the same type saved in the same millisecond overwrites the first.
		preferences(context).edit()
				.putString(createdAt + "|" + getType(), gson.toJson(this))
				.apply();
		return this;
	}

	// Orders newer payloads first
	public int compareTimestamp(@NonNull Payload other) {
		return Long.compare(other.createdAt, this.createdAt);
	}

	@Override
	public int compareTo(@NonNull Object another) {
		// Passing anything that is not a Payload throws ClassCastException.
		return compareTimestamp((Payload) another);
	}
}
