/*
 * Keeps one controller on the application context. Each log call gets the database, runs
 * createTables, and inserts one row whose "data" column holds the tag and bean as JSON.
 */
package com.cynomex.getlocus.cpsdk;

import android.content.ContentValues;
import android.content.Context;

import com.cynomex.getlocus.cpsdk.main.data.LocusDatabase;
import com.google.gson.Gson;

/**
 * Writes the SDK's log entries into the log database, one JSON row each.
 */
public class LogDBController {

    private static LogDBController instance;
    private final Context context;

    private LogDBController(Context context) {
        this.context = context;
    }

    public static LogDBController getInstance(Context context) {
        if (instance == null)
            instance = new LogDBController(context.getApplicationContext());
        return instance;
    }

    /** Logs what was sent or received under its tag, e.g. "DEVICE INFO". */
    public void onLogUploaded(String tag, Object bean) {
        LocusDatabase database = LocusDatabase.getInstance(context);
        // Runs before every insert rather than once.
        database.createTables();
        ContentValues values = new ContentValues();
        // Both parts go through Gson, so quotes in the tag are escaped. A null bean gives
        // {"tag":"DEVICE INFO","log":null}.
        values.put("data", "{\"tag\":" + new Gson().toJson(tag) + ",\"log\":" + new Gson().toJson(bean) + "}");
        database.getWritableDatabase().insert(LocusDatabase.tableName, null, values);
    }
}
