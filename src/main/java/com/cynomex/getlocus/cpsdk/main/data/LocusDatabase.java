/*
 * Singleton SQLite helper for one database file. onCreate is empty, so tables exist only after
 * createTables has run. createTables builds one single-column "data" table for each
 * comma-separated name and records success in CpPrefs. Every getInstance call reopens the writable
 * handle into a static field that createTables also refreshes.
 */
package com.cynomex.getlocus.cpsdk.main.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

import com.cynomex.getlocus.cpsdk.CpPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocusDatabase extends SQLiteOpenHelper {
    private static final String TAG = LocusDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "GetLocusDB.db";
    private static final int DATABASE_VERSION = 1;
    private Context appContext;

    public static String tableName = "SAMPLE_TABLE";

    private SimpleDateFormat dateFormat;

    private static LocusDatabase instance;

    /**
     * Shared by every caller, and replaced on each getInstance and createTables call.
     */
    private static SQLiteDatabase database;

    public static LocusDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LocusDatabase(context);
        }
        // Runs on every call, not just the first. The first open of a new file invokes the empty
        // onCreate.
        database = instance.getWritableDatabase();
        return instance;
    }

    private LocusDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = context;

        dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    /**
     * Must run after getInstance, because it reads the static instance. It uses its own local name
     * list, so changing the static tableName field has no effect here.
     */
    public void createTables() {
        database = instance.getWritableDatabase();
        if (database != null && database.isOpen()) {

            String tableName = "SAMPLE_TABLE";

            if ((tableName.split(",").length) > 0) {
                // Splitting a non-empty string always gives at least one name, e.g. "A,B" creates
                // tables A and B.
                for (String tablenames : tableName.split(",")) {

                    String createTableQuery = "create table if not exists " + tablenames +"(" + "data" + " VARCHAR);";

                    try {
                        database.execSQL(createTableQuery);
                        // Set after each successful statement. If every statement fails, the flag
                        // is left as it was, because the exception is swallowed.
                        CpPrefs.setValue("KEY_DB_TABLEREADY", "true");
                    } catch (Exception e) {
                    }
                }
            }
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs only when DATABASE_VERSION is raised above the stored version. It drops each listed
        // table, then calls onCreate, which creates nothing, so the tables come back only through
        // createTables.
        if (newVersion > oldVersion) {
            if (database != null && database.isOpen()) {
                database.beginTransaction();

                JSONArray curTableArray = new JSONArray();

                String tableNames = "[{\"value\":\"SAMPLE_TABLE\"}]";

                try {
                    curTableArray = new JSONArray(tableNames);

                    if (curTableArray.length() > 0) {
                        for (int i=0; i<curTableArray.length(); i++) {
                            try {
                                JSONObject tableObject = curTableArray.getJSONObject(i);
                                database.execSQL("DROP TABLE IF EXISTS " + (tableObject.getString("value")));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    onCreate(database);
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } catch (JSONException e) {
                }
            }
        }
    }

}
