/*
 * Keeps a set of package names in a one-column IgnoreList table, using the connection
 * CoolerDatabase sets before use.
 */
package com.dorvirel.cooling.master.device.heat.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class  IgnoreListTable extends Table {
    private static String TAG = IgnoreListTable.class.getSimpleName();
    /**
     * Returns the new row id; a null or empty name gives 0 without touching the database, and
     * insert returns -1 when the row fails, for example on a duplicate name, since the column is
     * UNIQUE.
     */
    public final long addPackage(String packageName) {
        long id;
        if (packageName == null || packageName.equals("")) {
            id = 0;
        } else {
            ContentValues values = new ContentValues();
            values.put("packageName", packageName);
            id = this.database.insert("IgnoreList", null, values);
        }
        return id;
    }

    public final List<String> getPackages() {
        List<String> packages = new ArrayList<>();
        // All columns are selected; with packageName as the only column, index 0 in the loop below
        // is the name.
        Cursor cursor = this.database.query("IgnoreList", null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String pkg = cursor.getString(0);
                packages.add(pkg);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return packages;
    }

    @Override
    public final void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IgnoreList" + "(" +
                 "packageName" + " " + "TEXT NOT NULL UNIQUE" + ")");
    }

    /**
     * Returns the number of rows deleted, which is 0 or 1 because names are unique.
     */
    public final long removePackage(String packageName) {
        return this.database.delete("IgnoreList", "packageName" + "=?", new String[]{packageName});
    }
}
