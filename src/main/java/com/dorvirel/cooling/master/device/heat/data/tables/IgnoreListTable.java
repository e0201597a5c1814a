/*
 * Stores a set of package names in a one-column table and reads, counts, inserts and deletes them
 * through the connection that Database assigns.
 */
package com.dorvirel.cooling.master.device.heat.data.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class IgnoreListTable extends Table {

    private static String TAG = IgnoreListTable.class.getSimpleName();
    public static final String TABLE_NAME_IGNORE_LIST = "IgnoreList";
    public static final String FA_COLUMN_PACKAGE_NAME = "packageName";


    @Override
    public void onCreate(SQLiteDatabase database) {
        // Because of the UNIQUE constraint, a second insert of the same name fails instead of
        // adding a row.
        database.execSQL("CREATE TABLE " + TABLE_NAME_IGNORE_LIST + "("
                + FA_COLUMN_PACKAGE_NAME + " TEXT NOT NULL UNIQUE" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
    }


    /**
     * Counts rows with a full-table query; a null cursor counts as zero.
     */
    public int getIgnoredAppsCount() {
        List<String> list = new ArrayList<>();
        Cursor cursor = database.query(TABLE_NAME_IGNORE_LIST, null, null, null, null, null, null);

        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    public List<String> getIgnoredApps() {

        List<String> list = new ArrayList<>();
        Cursor cursor = database.query(TABLE_NAME_IGNORE_LIST, null, null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // Column 0 is packageName, the only column, since the query passes null to select
                // all columns.
                String text = cursor.getString(0);
                list.add(text);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * A null or empty name is not stored and returns 0. Otherwise the result is
     * SQLiteDatabase.insert's row id, or -1 when the insert fails, as it does for a duplicate.
     */
    public long insertIgnoreApp(String pak) {
        if (pak != null && !pak.equals("")) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(FA_COLUMN_PACKAGE_NAME, pak);

            return database.insert(TABLE_NAME_IGNORE_LIST, null, contentValues);
        }

        return 0;
    }
    public long deleteApp(String pakName) {
        // Returns the number of rows removed; appending an empty string turns a null name into the
        // text null.
        return database.delete(TABLE_NAME_IGNORE_LIST, FA_COLUMN_PACKAGE_NAME + "=?", new String[]{pakName + ""});
    }

}
