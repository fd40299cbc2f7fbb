/*
 * Checks how Payload turns a push data map into an ActionPayload and saves it to the "payloads"
 * SharedPreferences under the key createdAt|action. It also checks that a listener registered
 * through Payload hears that save, and that clearAll empties the store and cancels notifications.
 * Missing fields get placeholder text, and sorting puts newer payloads first.
 */
package com.cynomex.getlocus.cpsdk.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Leaves "data" out of the map when it is null, to mimic a push that has no text.
     */
    private static Map<String, Object> map(String action, String data) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", action);
        if (data != null)
            map.put("data", data);
        return map;
    }

    @Test
    public void pushIsParsedSavedHeardAndCleared() {
        final List<String> heard = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> heard.add(key);
        Payload.registerListener(context, listener);

        ActionPayload payload = Payload.parse(map("Sale", "Half price today"));
        assertEquals("Sale", payload.placeholder);
        assertEquals("Half price today", payload.text);
        payload.save(context);

        // The saved key is the creation time plus "|action"; for example, a createdAt of 1000
        // gives "1000|action".
        String key = payload.createdAt + "|action";
        SharedPreferences saved = context.getSharedPreferences("payloads", Context.MODE_PRIVATE);
        assertTrue(saved.getString(key, "").contains("Half price today"));
        // The listener heard exactly one key, so save writes a single entry.
        assertEquals(Collections.singletonList(key), heard);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification first, so that clearAll can be seen cancelling it.
        manager.notify(7, new Notification());
        Payload.clearAll(context);
        assertTrue(saved.getAll().isEmpty());
        assertTrue(Shadows.shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void emptyActionGetsPlaceholderAndNewerSortsFirst() {
        // An empty action with no data gets "No Title" and "No Text" instead.
        ActionPayload older = Payload.parse(map("", null));
        assertEquals("No Title", older.placeholder);
        assertEquals("No Text", older.text);

        ActionPayload newer = Payload.parse(map("B", "b"));
        older.createdAt = 1000;
        newer.createdAt = 1000 + 30 * 24 * 3600 * 1000L; // 30 days later: past an int's range
        List<Payload> list = new ArrayList<>();
        list.add(older);
        list.add(newer);
        // The gap is 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647). The newer payload
        // must still sort first at such a gap.
        Collections.sort(list);
        assertEquals(newer, list.get(0));
    }
}
