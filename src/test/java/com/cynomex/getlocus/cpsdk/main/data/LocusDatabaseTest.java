/*
 * Checks that createTables builds SAMPLE_TABLE and sets KEY_DB_TABLEREADY, and that onUpgrade
 * drops it and leaves no open transaction.
 */
package com.cynomex.getlocus.cpsdk.main.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynomex.getlocus.cpsdk.CpPrefs;
import com.cynomex.getlocus.cpsdk.SdkTestCase;

import org.junit.Test;

public class LocusDatabaseTest extends SdkTestCase {

    /**
     * Counts sqlite_master rows naming SAMPLE_TABLE, so the result is 1 if the table exists and 0
     * if not.
     */
    private static int tables(SQLiteDatabase database) {
        try (Cursor cursor = database.rawQuery("select name from sqlite_master where type='table' and name=?",
                new String[]{"SAMPLE_TABLE"})) {
            return cursor.getCount();
        }
    }

    @Test
    public void createTablesMarksTheTablesReadyAndUpgradeDropsThem() {
        LocusDatabase database = LocusDatabase.getInstance(app);
        database.createTables();
        assertEquals("true", CpPrefs.getValue("KEY_DB_TABLEREADY"));
        SQLiteDatabase db = database.getWritableDatabase();
        assertEquals(1, tables(db));

        database.onUpgrade(db, 1, 2);
        assertEquals(0, tables(db));
        assertEquals(false, db.inTransaction());
        database.createTables();
        assertEquals(1, tables(db));
    }
}
